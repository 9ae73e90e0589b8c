package com.veldevel.ocp.obops.tenant.model;

import com.veldevel.ocp.core.constant.ob.tenant.ReplicaType;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A zone of a tenant: replica type, resource pool, units and data disk quota.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TenantZone {

    private String name;
    private ReplicaType replicaType;
    private ResourcePool resourcePool;
    private List<Unit> units;
    /** Bytes; null when the cluster keeps no quota. */
    private Long dataDiskQuota;
}
