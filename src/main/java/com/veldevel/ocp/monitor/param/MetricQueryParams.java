package com.veldevel.ocp.monitor.param;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * A range query over metrics: one value per series every interval seconds from startTime to
 * endTime, for the series of the given metrics (all when none) that carry all the labels.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MetricQueryParams {

    private OffsetDateTime startTime;
    private OffsetDateTime endTime;
    /** Seconds between points. */
    private Long interval;
    /** The smallest interval the query may use, in seconds. */
    private Long minStep;
    @Builder.Default
    private List<String> metrics = new ArrayList<>();
    /** Series are summed per value combination of these labels; empty: each series alone. */
    @Builder.Default
    private List<String> groupBy = new ArrayList<>();
    @Builder.Default
    private List<OcpPrometheusLabel> prometheusLabels = new ArrayList<>();

    /** Takes metrics, group-by labels and labels from the strings; returns this. */
    public MetricQueryParams fromQueryStringParams(MetricQueryStringParams params) {
        metrics = split(params.getMetricsStr());
        groupBy = split(params.getGroupByLabelsStr());
        prometheusLabels = new ArrayList<>();
        for (String label : split(params.getLabelsStr())) {
            int at = StringUtils.indexOfAny(label, ':', '=');
            if (at <= 0) {
                throw new IllegalArgumentException("invalid label, expect key:value, given " + label);
            }
            prometheusLabels.add(new OcpPrometheusLabel(label.substring(0, at).trim(), label.substring(at + 1).trim()));
        }
        return this;
    }

    /** The step of the query: interval, not below minStep, at least 1 second. */
    public long step() {
        long step = interval == null ? 60 : interval;
        return Math.max(1, Math.max(step, minStep == null ? 0 : minStep));
    }

    private static List<String> split(String s) {
        List<String> list = new ArrayList<>();
        for (String part : StringUtils.split(StringUtils.defaultString(s), ',')) {
            if (StringUtils.isNotBlank(part)) {
                list.add(part.trim());
            }
        }
        return list;
    }
}
