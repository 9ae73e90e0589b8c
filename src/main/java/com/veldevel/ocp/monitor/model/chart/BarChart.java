/*
 * Lombok data holder for a bar chart: the metric, the label it is grouped by, its unit, and one
 * named value per bar.
 */
package com.veldevel.ocp.monitor.model.chart;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Values of one metric by group, for a bar chart.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BarChart {

    private String metricName;
    private String groupBy;
    private String unit;
    private List<Bar> values;

    /**
     * One bar: the group's name and its value, which may be null.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Bar {
        private String name;
        private Double value;
    }
}
