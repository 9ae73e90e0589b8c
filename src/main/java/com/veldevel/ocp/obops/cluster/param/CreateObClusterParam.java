/*
 * Input for creating a cluster: type, name, password, full version and cluster id, primary cluster
 * details, and the proxy user plus the proxy clusters to link by key or by id.
 */
package com.veldevel.ocp.obops.cluster.param;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.mc.operation.model.McObproxyClusterKey;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CreateObClusterParam {

    private ObClusterType type;
    private String name;
    private String password;
    private PrimaryClusterInfo primaryClusterInfo;
    private String fullVersion;
    private Long obClusterId;
    private String obproxyUserName;
    private String obproxyUserPassword;
    private List<McObproxyClusterKey> obproxyClusterKeyList;
    private List<Long> obproxyClusterIds;
}
