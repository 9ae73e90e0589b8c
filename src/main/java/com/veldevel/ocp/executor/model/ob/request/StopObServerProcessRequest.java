package com.veldevel.ocp.executor.model.ob.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stops the observer (a server or an arbitration service) listening on port, or, without a port,
 * the one running in runPath; none running is not an error.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StopObServerProcessRequest {

    private Integer port;
    private String runPath;
}
