/*
 * Port, install and run paths, ip and root password for starting, stopping or removing a host's
 * obshell agent.
 */
package com.veldevel.ocp.executor.model.compute.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OperationObShellProcessRequest {

    private Integer port;
    private String installPath;
    private String runPath;
    private String ip;
    private String rootPassword;
}
