package com.veldevel.ocp.obops.tenant.param;

import com.veldevel.ocp.core.constant.ob.tenant.ReplicaType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Parts of a tenant creation request shared by the create requests.
 */
public class CreateTenantParam {

    /** One zone of the new tenant: its replica type and resource pool. */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ZoneParam {
        private String name;
        private ReplicaType replicaType;
        private ResourcePoolParam resourcePool;
    }
}
