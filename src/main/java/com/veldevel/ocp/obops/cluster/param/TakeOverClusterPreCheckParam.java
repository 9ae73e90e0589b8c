package com.veldevel.ocp.obops.cluster.param;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TakeOverClusterPreCheckParam {

    private String proxyroPassword;
    private Long vpcId;
    private String vpcName;
    private String connectionMode;
    private String address;
    private Integer port;
    private String clusterName;
    private Long obClusterId;
    private String rootSysPassword;
}
