package com.veldevel.ocp.monitor.model.metric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The values of one metric for one group of label values, one per query step.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SeriesMetricValues {

    private String metric;
    private Map<String, String> labels;
    @Builder.Default
    private List<Point> data = new ArrayList<>();

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Point {
        /** Epoch seconds. */
        private Long timestamp;
        private Double value;
    }
}
