package com.veldevel.ocp.obops.cluster.param;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StartObServerProcessParam {

    private List<String> rootServerIps;
    private Integer svrPort;
    private Integer sqlPort;
    private String serverIp;
    private String zoneName;
    private String configUrl;
    private String optionString;
    private String additionalLibPath;
}
