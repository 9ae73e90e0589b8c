package com.veldevel.ocp.obops.cluster.param;

import com.veldevel.ocp.core.version.ob.ObVersion;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PrimaryClusterInfo {

    private Long vpcId;
    private String vpcName;
    private Long obClusterId;
    private String rootserverJson;
    private String rootSysPassword;
    private ObVersion fullVersion;
}
