package com.veldevel.ocp.monitor.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A metric query as given in a request: metric names and group-by labels separated by ',', labels
 * as "key:value" (or "key=value") separated by ','.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MetricQueryStringParams {

    private String metricsStr;
    private String groupByLabelsStr;
    private String labelsStr;
}
