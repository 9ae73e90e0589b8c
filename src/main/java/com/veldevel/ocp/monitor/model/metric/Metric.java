/*
 * Lombok data holder for a series identity; its labels may be null, which OcpMetricPublishService
 * stores as an empty map.
 */
package com.veldevel.ocp.monitor.model.metric;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A metric series: name and labels.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Metric {

    private String name;
    private Map<String, String> labels;
}
