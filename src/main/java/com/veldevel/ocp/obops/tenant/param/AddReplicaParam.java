/*
 * Requests a new replica of a tenant in one zone, with its replica type and its resource pool
 * settings.
 */
package com.veldevel.ocp.obops.tenant.param;

import com.veldevel.ocp.core.constant.ob.tenant.ReplicaType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AddReplicaParam {

    private Long tenantId;
    private String tenantName;
    private String zoneName;
    private ReplicaType replicaType;
    private ResourcePoolParam resourcePool;
}
