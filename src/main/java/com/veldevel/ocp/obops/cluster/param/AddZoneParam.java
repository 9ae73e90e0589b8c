/*
 * Requests a new zone with its IDC, architecture, package operating system, server ids, startup
 * parameters and the replicas to add.
 */
package com.veldevel.ocp.obops.cluster.param;

import com.veldevel.ocp.obops.tenant.param.AddReplicaParam;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AddZoneParam {

    private String name;
    private String idcName;
    private String architecture;
    private String packageOperatingSystem;
    private List<Long> servers;
    /**
     * As in AddServerParam, the builder falls back to empty startup parameters.
     */
    @Builder.Default
    private ObStartupParameters startupParameters = ObStartupParameters.empty();
    private List<AddReplicaParam> addReplicaParams;
}
