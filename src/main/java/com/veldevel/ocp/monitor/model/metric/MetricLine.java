package com.veldevel.ocp.monitor.model.metric;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One value of a metric series at a time in epoch seconds.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MetricLine {

    private Metric metric;
    private double value;
    private long timestamp;
}
