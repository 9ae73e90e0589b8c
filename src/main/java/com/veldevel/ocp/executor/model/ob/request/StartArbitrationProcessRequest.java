package com.veldevel.ocp.executor.model.ob.request;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Runs installPath/bin/observer -m arbitration -p svrPort -o k=v,... as runUser in runPath; the
 * process also listens on the prometheus_metrics_port parameter when given.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StartArbitrationProcessRequest {

    private String installPath;
    private String runPath;
    private String runUser;
    private Integer svrPort;
    private Map<String, String> parameters;
}
