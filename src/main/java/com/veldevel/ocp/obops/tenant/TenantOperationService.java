package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;

public interface TenantOperationService {

    /** Drops the tenant of this name from the ob cluster. */
    void deleteObTenant(Long clusterId, String tenantName);

    /** Imports the spatial reference system info into a new tenant. */
    void importSrsInfo(ObTenantEntity tenant);

    void setTimeZone(Long tenantId, String timeZone);
}
