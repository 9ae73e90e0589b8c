package com.veldevel.ocp.obops.internal.database;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Whether users, roles and object privileges of Oracle-mode tenants can be managed here: decided by
 * the ob version of the cluster.
 */
@Component
public class DbPrivilegeChecker {

    static final String ORACLE_PRIVILEGE_MANAGEMENT_MIN_VERSION = "2.2.30";

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    public boolean isOraclePrivilegeManagementSupported(ObTenantEntity tenantEntity) {
        ObClusterEntity cluster = tenantEntity.getObCluster();
        return isOraclePrivilegeManagementSupported(cluster.getId(), cluster.getObVersion());
    }

    /**
     * A null version is read from the cluster's metadb record.
     */
    public boolean isOraclePrivilegeManagementSupported(Long clusterId, String obVersion) {
        String version = obVersion != null ? obVersion : clusterDaoManager.nullSafeGetCluster(clusterId).getObVersion();
        return ObSdkUtils.versionAfter(version, ORACLE_PRIVILEGE_MANAGEMENT_MIN_VERSION);
    }
}
