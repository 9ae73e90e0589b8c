package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;

public interface TenantSyncService {

    void detectTenant(ObTenantEntity entity);

    /** Syncs one tenant from the ob cluster into the metadb. */
    void syncTenant(Long tenantId);

    /** Syncs every tenant of a cluster from the ob cluster into the metadb. */
    void syncAllTenant(Long clusterId);
}
