package com.veldevel.ocp.monitor.param;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A label a metric query matches exactly.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OcpPrometheusLabel {

    private String labelKey;
    private String labelValue;
}
