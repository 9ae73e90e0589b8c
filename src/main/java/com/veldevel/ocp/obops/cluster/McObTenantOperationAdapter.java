/*
 * Declares tenant operations across primary and standby tenants. These cover recording relations
 * between them, saving and updating tenant entity data, and mapping McObTenant records to Tenant
 * models. They also cover listing standby or subtree tenants, checking service names for
 * conflicts, and building the tenant keys used for failover and disconnect. Many methods take an
 * ObTenantEntity and return nothing. The attach methods take a list of tenant models and return
 * nothing, so anything they produce must land in the objects passed in.
 */
package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.constant.ob.tenant.ServiceNameStatus;
import com.veldevel.ocp.core.mc.operation.model.McObTenant;
import com.veldevel.ocp.core.mc.operation.model.McTenantKey;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obops.tenant.model.BasicTenant;
import com.veldevel.ocp.obops.tenant.model.ObTenantPreCheckResult;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.obops.tenant.model.TenantInfo;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;
import java.util.List;

public interface McObTenantOperationAdapter {

    /**
     * Takes a TenantOperator together with both the ObTenant and the standby entity.
     */
    void buildPrimaryStandbyRelations(TenantOperator operator, ObTenant obTenant, ObTenantEntity standby);

    void updateUnitInfo(ObTenantEntity tenant);

    void saveMcObTenantInfo(ObTenantEntity tenant);

    void updateObTenantId(ObTenantEntity tenant);

    List<Tenant> batchMapToTenant(List<McObTenant> mcObTenants);

    void checkPrimaryTenantNotAliveWhenFailover(ObTenantEntity tenant, ObTenantPreCheckResult preCheckResult);

    boolean isPrimaryTenantInSameCluster(ObTenantEntity tenant);

    List<McObTenant> listStandbyTenants(ObTenantEntity tenant);

    ServiceNameStatus analyzeTenantServiceNameStatus(ObTenantEntity tenant, String serviceName);

    List<BasicTenant> listAllTenantWithValidServiceName();

    List<BasicTenant> listServiceNameConflictTenants(String clusterName, Long tenantId, String serviceName);

    List<McTenantKey> buildInvalidServiceNameTenantKeyForFailover(ObTenantEntity tenant, String serviceName);

    List<McTenantKey> buildDeleteServiceNameTenantKeyForDisconnect(ObTenantEntity standby);

    /**
     * The wildcard type accepts a list of any Tenant subtype; withObFullVersion is a flag passed
     * along with it.
     */
    void attachPrimaryStandbyTenantInfo(List<? extends Tenant> tenants, boolean withObFullVersion);

    void attachStandbyLogRestoreInfo(List<TenantInfo> tenantInfoList);

    /**
     * The primary is named by a pair of values, its OCP cluster id and its tenant id.
     */
    void updatePrimaryTenant(Long tenantId, Long primaryTenantOcpClusterId, Long primaryTenantId);

    List<McTenantKey> findSubtreeTenants(ObTenantEntity tenant);

    void updateTenantRole(Long tenantId, TenantRole role);

    void attachProtectionModeInfo(List<TenantInfo> tenantInfoList);
}
