package com.veldevel.ocp.obops.cluster.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.veldevel.ocp.common.json.JsonUtils;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.StringUtils;

/** Deployment attributes of a cluster, stored as JSON in the cluster row (attributes_json). */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClusterAttributes {

    private Integer svrPort;
    private Integer sqlPort;
    private String installPath;
    private String runPath;
    private String operatingSystemUser;
    private ObjectStorageRef objectStorageRef;

    /** Parses the stored JSON; a blank or unreadable text gives empty attributes, never null. */
    public static ClusterAttributes from(String json) {
        ClusterAttributes attributes = StringUtils.isBlank(json) ? null : JsonUtils.fromJson(json, ClusterAttributes.class);
        return attributes == null ? new ClusterAttributes() : attributes;
    }

    public String toJson() {
        return JsonUtils.toJsonString(this);
    }
}
