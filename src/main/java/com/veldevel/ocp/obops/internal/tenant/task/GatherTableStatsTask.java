/*
 * Subtask that refreshes optimizer statistics on two internal core tables of a tenant. run loads
 * the tenant from metadb and skips clusters whose OB version is before 4.1.0.0. Otherwise it picks
 * the database and table names by tenant mode and calls gatherTableStats for each table through a
 * tenant accessor.
 */
package com.veldevel.ocp.obops.internal.tenant.task;

import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.accessor.ObAccessor;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class GatherTableStatsTask implements Subtask {

    // lowest ob version that gathers these table stats
    private static final String GATHER_TABLE_START_VERSION = "4.1.0.0";
    private static final String ORACLE_DBNAME = "SYS";
    /**
     * Oracle-mode tenants reach these tables under SYS with upper-case names; any other mode uses
     * the lower-case names in the oceanbase database below.
     */
    private static final String[] ORACLE_TABLES = new String[]{"ALL_VIRTUAL_CORE_ALL_TABLE",
        "ALL_VIRTUAL_CORE_COLUMN_TABLE"};
    private static final String MYSQL_DBNAME = "oceanbase";
    private static final String[] MYSQL_TABLES = new String[]{"__all_virtual_core_all_table",
        "__all_virtual_core_column_table"};

    @Override
    public String getName() {
        return "Gather table stats";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context c) {
        Long tenantId = c.getLong(ContextKey.TENANT_ID);

        TenantDaoManager tenantDaoManager = BeanUtils.getBean(TenantDaoManager.class);
        ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        String obVersion = tenantEntity.getObCluster().getObVersion();

        // check ob version
        if (ObSdkUtils.versionBefore(obVersion, GATHER_TABLE_START_VERSION)) {
            log.info("gather table stats skipped, ob version: {}", obVersion);
            return c;
        }

        ObAccessorFactory obAccessorFactory = BeanUtils.getBean(ObAccessorFactory.class);
        ObAccessor accessor = obAccessorFactory.createObAccessor(tenantId);
        // The database name and the table list are picked by the same ORACLE test, so the database
        // always matches its table set.
        String dbName = tenantEntity.getMode() == TenantMode.ORACLE ? ORACLE_DBNAME : MYSQL_DBNAME;
        String[] tables = tenantEntity.getMode() == TenantMode.ORACLE ? ORACLE_TABLES : MYSQL_TABLES;

        for (String table : tables) {
            accessor.sqlTuning().gatherTableStats(dbName, table);
        }
        log.info("gather table stats success");
        return c;
    }

    @Override
    public Context rollback(Context c) {
        // nothing to do
        log.info("do nothing");
        return c;
    }

    @Override
    public void cancel() {
    }
}
