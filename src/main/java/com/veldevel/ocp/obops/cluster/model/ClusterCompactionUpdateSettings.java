package com.veldevel.ocp.obops.cluster.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.veldevel.ocp.common.json.JsonUtils;
import java.time.OffsetTime;
import java.util.Map;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;

/** A patch of the compaction settings: only non-null fields are applied. */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ClusterCompactionUpdateSettings extends ClusterCompactionSettings {

    /** The duty time in the caller's offset; converted to majorFreezeDutyTime before mapping. */
    @JsonIgnore
    private OffsetTime majorFreezeDutyOffsetTime;

    @JsonProperty("majorFreezeDutyOffsetTime")
    public void setMajorFreezeDutyOffsetTime(OffsetTime majorFreezeDutyOffsetTime) {
        this.majorFreezeDutyOffsetTime = majorFreezeDutyOffsetTime;
    }

    /**
     * Checks that every field set in this patch has the same value (ignoring case) in the given
     * settings; throws IllegalArgumentException naming the first field that differs.
     */
    public void validateMatchForNonNullFields(ClusterCompactionSettings settings) {
        TypeReference<Map<String, String>> type = new TypeReference<>() {};
        ClusterCompactionSettings requested = new ClusterCompactionSettings();
        org.springframework.beans.BeanUtils.copyProperties(this, requested);
        Map<String, String> expected = JsonUtils.mapper().convertValue(requested, type);
        Map<String, String> actual = JsonUtils.mapper().convertValue(settings, type);
        expected.forEach((field, value) -> {
            if (value != null && !StringUtils.equalsIgnoreCase(value, actual.get(field))) {
                throw new IllegalArgumentException(String.format("compaction setting %s expected %s but was %s",
                        field, value, actual.get(field)));
            }
        });
    }
}
