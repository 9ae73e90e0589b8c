/*
 * Runs SQL text through a cluster's sys tenant or through one tenant. The query methods return a
 * Table, and the update methods return nothing.
 */
package com.veldevel.ocp.obops.database;

import com.veldevel.ocp.obops.database.model.ExecuteTenantSqlParam;
import com.veldevel.ocp.obsdk.model.Table;

public interface DbSqlService {

    Table executeSysTenantQuery(Long clusterId, ExecuteTenantSqlParam param);

    void executeSysTenantUpdate(Long clusterId, ExecuteTenantSqlParam param);

    Table executeTenantQuery(Long tenantId, ExecuteTenantSqlParam param);

    void executeTenantUpdate(Long tenantId, ExecuteTenantSqlParam param);
}
