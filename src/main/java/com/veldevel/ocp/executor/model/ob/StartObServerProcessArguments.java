/*
 * Start-up values for startObServerProcess, including how serverIp is given (LOCAL_IP or
 * DEVICE_NAME), zone, cluster identity, ports and optionString;
 * StartObServerProcessRequest.withArguments copies additionalLibPath into the request.
 */
package com.veldevel.ocp.executor.model.ob;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StartObServerProcessArguments {

    private String serverIp;
    private IpAddressType ipAddressType;
    private String zoneName;
    private String configUrl;
    private String rsList;
    private Long obClusterId;
    private String clusterName;
    private Integer sqlPort;
    private Integer svrPort;
    private String optionString;
    private String additionalLibPath;

    public enum IpAddressType {
        LOCAL_IP,
        DEVICE_NAME
    }
}
