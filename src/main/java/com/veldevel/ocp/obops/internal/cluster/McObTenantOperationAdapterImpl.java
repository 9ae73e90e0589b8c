/*
 * Keeps per-tenant records in the mc tenant store (McObTenant) in step with tenant entities held
 * through TenantDaoManager, and answers primary/standby questions from those records. Most methods
 * obtain a McObTenantOperationManager from OcpMultiClusterOperationManagers (leader, prefer-leader
 * or try-get) and read or save records keyed either by OB cluster name plus tenant name or id, or
 * by OCP cluster id plus tenant id. Some methods also open live operators or accessors through the
 * factories to read SCNs, log restore sources, unit servers, LS leaders or protection mode, and
 * fold those results into tenant views or precheck results. Building a primary/standby link
 * follows a fixed order: read the standby's log restore source, match the primary record by OB
 * cluster id, OB tenant id, access-point IP and tenant name, save the link in both stores, refresh
 * access points, then copy the read-only user's credential.
 */
package com.veldevel.ocp.obops.internal.cluster;

import com.veldevel.ocp.common.lang.function.Safety;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.common.OcpClusterView;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.tenant.ServiceNameStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantRestoreStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.mc.management.model.OcpCluster;
import com.veldevel.ocp.core.mc.operation.IamOperationManager;
import com.veldevel.ocp.core.mc.operation.McObClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.McObTenantOperationManager;
import com.veldevel.ocp.core.mc.operation.ObClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.ObTenantOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObCluster;
import com.veldevel.ocp.core.mc.operation.model.McObTenant;
import com.veldevel.ocp.core.mc.operation.model.McTenantKey;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.ha.mc.McObClusterOperatorFactory;
import com.veldevel.ocp.ha.mc.McObTenantAccessorFactory;
import com.veldevel.ocp.ha.mc.McTenantOperationHelper;
import com.veldevel.ocp.obops.cluster.McObTenantOperationAdapter;
import com.veldevel.ocp.obops.cluster.helper.ClusterOperationUtils;
import com.veldevel.ocp.obops.tenant.ObTenantOperationChecker;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.model.BasicTenant;
import com.veldevel.ocp.obops.tenant.model.LogRestoreInfo;
import com.veldevel.ocp.obops.tenant.model.ObTenantPreCheckResult;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.obops.tenant.model.TenantInfo;
import com.veldevel.ocp.obops.tenant.model.TenantServiceNameInfo;
import com.veldevel.ocp.obops.tenant.util.TenantValidateUtils;
import com.veldevel.ocp.obsdk.accessor.ObAccessor;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObAccessPoint;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObLogRestoreSource;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObLogRestoreType;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObLsLogRestoreStatus;
import com.veldevel.ocp.obsdk.connector.ObServerAddr;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.ResourceOperator;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServerKey;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.ObJdbcCredentialProperty;
import com.veldevel.ocp.service.credential.param.SearchCredentialParam;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service bean implementing McObTenantOperationAdapter; it holds no mutable state of its
 * own, so every call works only from the injected beans and the managers it looks up.
 */
@Slf4j
@Service
public class McObTenantOperationAdapterImpl implements McObTenantOperationAdapter {

    @Resource
    private TenantDaoManager tenantDaoManager;

    @Resource
    private CredentialService credentialService;

    @Resource
    private SystemObOperatorFactory systemObOperatorFactory;

    @Resource
    private I18nService i18nService;

    /**
     * The four beans injected with required=false stay null when the context has no matching bean;
     * the methods that use them assume they are present.
     */
    @Autowired(required = false)
    private McTenantOperationHelper mcTenantOperationHelper;

    @Autowired(required = false)
    private OcpClusterManager ocpClusterManager;

    @Autowired(required = false)
    private McObTenantAccessorFactory mcObTenantAccessorFactory;

    @Autowired(required = false)
    private McObClusterOperatorFactory mcObClusterOperatorFactory;

    @Override
    public void buildPrimaryStandbyRelations(TenantOperator operator, ObTenant obTenant, ObTenantEntity standby) {
        // The leader manager is used here because this method writes both the standby's mc record
        // and its access points.
        McObTenantOperationManager mcObTenantOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObTenantOperationManager();
        McObTenant standbyMcObTenant = mcObTenantOperationManager.getMcObTenant(standby.getObCluster().getName(),
                standby.getName());
        // A standby that has no mc record yet is skipped with a warning and nothing is written.
        if (standbyMcObTenant == null) {
            log.warn("Tenant not found in mc ob tenant, cluster name:{}, tenant name:{}",
                    standby.getObCluster().getName(), standby.getName());
            return;
        }
        // Once a primary id is recorded the method returns at once, so repeating the call does not
        // rewrite the link or the credential.
        if (standbyMcObTenant.getPrimaryTenantId() != null) {
            log.info("Tenant {}'s primary is already exists", standby.getName());
            return;
        }

        // The restore source is read from OB by the standby's OB tenant id, and it is what
        // tryFindPrimaryFromObLogRestoreSource uses to identify the primary.
        ObLogRestoreSource restoreSource = operator.getLogRestoreSource(obTenant.getTenantId());
        McObTenant primaryMcObTenant =
                tryFindPrimaryFromObLogRestoreSource(mcObTenantOperationManager, restoreSource, obTenant).orElse(null);
        // Whenever the lookup finds no primary (no restore source, a non-SERVICE type, no access
        // points, or no matching record), the method stops without writing anything.
        if (primaryMcObTenant == null) {
            log.info("Primary tenant of tenant {} not found", standby.getName());
            return;
        }
        // The local primary entity is linked only when both records share an OCP cluster id; for a
        // primary in another OCP cluster, only the mc record gets the primary ids, through
        // primaryTenantOcpClusterId.
        if (standbyMcObTenant.getOcpClusterId().equals(primaryMcObTenant.getOcpClusterId())) {
            ObTenantEntity primaryTenantEntity = tenantDaoManager.nullSafeGetTenant(primaryMcObTenant.getTenantId());
            standby.setPrimaryTenant(primaryTenantEntity);
        }
        // NETWORK is certain at this point because a primary is only returned for a restore source
        // of type SERVICE.
        standby.setLogTransportMode(LogTransportMode.NETWORK);
        standbyMcObTenant.setLogTransportMode(LogTransportMode.NETWORK);
        standbyMcObTenant.setPrimaryTenantId(primaryMcObTenant.getTenantId());
        standbyMcObTenant.setPrimaryTenantOcpClusterId(primaryMcObTenant.getOcpClusterId());
        // Entity and mc record are both saved before updateUnitInfo runs, and that call may save
        // the mc record a second time with new access points.
        tenantDaoManager.saveTenant(standby);
        mcObTenantOperationManager.saveMcObTenant(standbyMcObTenant);

        updateUnitInfo(standbyMcObTenant, standby);

        // restoreSource cannot be null here, because tryFindPrimaryFromObLogRestoreSource returns
        // empty on a null source and the method has already returned in that case.
        createReadOnlyUserCredential(primaryMcObTenant, standbyMcObTenant,
                restoreSource.getServiceValue().getUsername());
    }

    /**
     * Copies the log transport mode one way, from the mc record to the tenant entity, and writes
     * only when the two differ under Objects.equals; when both are null nothing is written, and a
     * null on the mc side with a set value on the entity writes null.
     */
    public void syncLogTransportMode(ObTenantEntity tenant) {
        // The prefer-leader manager suffices because this method only reads from the mc store.
        McObTenantOperationManager mcObTenantOperationManager =
                OcpMultiClusterOperationManagers.getMcObTenantOperationManagerPreferLeader();
        McObTenant mcObTenant = mcObTenantOperationManager.getMcObTenant(tenant.getObCluster().getName(),
                tenant.getName());
        log.info("Sync log transport mode from mc ob tenant to ob tenant");
        LogTransportMode logTransportMode = mcObTenant.getLogTransportMode();
        if (!Objects.equals(logTransportMode, tenant.getLogTransportMode())) {
            tenantDaoManager.updateLogTransportMode(tenant.getId(), logTransportMode);
            log.info("Update tenant {} log transport mode to {}", tenant.getName(), logTransportMode);
        }
    }

    @Override
    public void updateUnitInfo(ObTenantEntity tenant) {
        if (ObSdkUtils.versionBefore(tenant.getObCluster().getObVersion(), "4.0.0.0")) {
            return;
        }
        McObTenantOperationManager mcObTenantOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObTenantOperationManager();
        McObTenant mcObTenant = mcObTenantOperationManager.getMcObTenant(tenant.getObCluster().getName(),
                tenant.getName());
        // Delegates to the private overload, which saves only when the unit server list has
        // changed.
        updateUnitInfo(mcObTenant, tenant);
        log.info("Update tenant {} unit list to mc ob tenant", tenant.getName());
    }

    @Override
    public void saveMcObTenantInfo(ObTenantEntity tenant) {
        // The record is tagged with the OCP cluster this node belongs to, so other OCP clusters
        // can tell where the tenant lives.
        Long currentOcpClusterId = Beans.ocpClusterManager().getCurrentOcpClusterId();
        // Built from the entity as it stands, then saved through the leader manager.
        McObTenant obTenant = McObTenant.fromEntity(tenant, currentOcpClusterId);
        McObTenantOperationManager mcObTenantOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObTenantOperationManager();
        mcObTenantOperationManager.saveMcObTenant(obTenant);
    }

    @Override
    public void updateObTenantId(ObTenantEntity tenant) {
        McObTenantOperationManager mcObTenantOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObTenantOperationManager();
        McObTenant mcObTenant = mcObTenantOperationManager.getMcObTenant(tenant.getObCluster().getName(),
                tenant.getName());
        // Looks up by cluster name and tenant name and then overwrites only the OB tenant id
        // before saving.
        log.info("Update ob tenant {} id to {}", tenant.getName(), tenant.getObTenantId());
        mcObTenant.setObTenantId(tenant.getObTenantId());
        mcObTenantOperationManager.saveMcObTenant(mcObTenant);
    }

    @Override
    public List<Tenant> batchMapToTenant(List<McObTenant> mcObTenants) {
        // Collecting distinct ids and names first means one cluster-list query and one
        // getOcpCluster call per distinct OCP cluster, however many tenants share them.
        Set<Long> ocpIds = mcObTenants.stream().map(McObTenant::getOcpClusterId).collect(Collectors.toSet());
        Set<String> allClusters = mcObTenants.stream().map(McObTenant::getClusterName).collect(Collectors.toSet());

        McObClusterOperationManager mcObClusterOperationManager = OcpMultiClusterOperationManagers.getLeaderMcObClusterOperationManager();
        // Collectors.toMap throws IllegalStateException if two returned clusters share an OB
        // cluster name, so names are expected to be unique in the mc cluster store.
        Map<String, McObCluster> clusterMap = mcObClusterOperationManager.listObClustersByNameIn(allClusters)
                .stream()
                .collect(Collectors.toMap(McObCluster::getObClusterName, cluster -> cluster));

        Map<Long, OcpCluster> ocpClusterMap = new HashMap<>();
        for (Long id : ocpIds) {
            ocpClusterMap.put(id, ocpClusterManager.getOcpCluster(id));
        }

        List<Tenant> tenants = new ArrayList<>();
        for (McObTenant mcObTenant : mcObTenants) {
            // Each input tenant's cluster name is expected to appear among the listed clusters,
            // because cluster fields are read from this entry without a null check.
            McObCluster cluster = clusterMap.get(mcObTenant.getClusterName());
            Tenant.TenantBuilder builder = Tenant.builder()
                    .id(mcObTenant.getTenantId())
                    .name(mcObTenant.getTenantName())
                    .obTenantId(mcObTenant.getObTenantId())
                    .role(mcObTenant.getRole())
                    .mode(mcObTenant.getMode())
                    .logTransportMode(mcObTenant.getLogTransportMode())
                    .clusterId(cluster.getOcpObClusterId())
                    .obVersion(cluster.getObVersion())
                    .obClusterId(cluster.getObClusterId())
                    .clusterName(mcObTenant.getClusterName());
            // Service name info is attached only when the record carries a non-empty service name,
            // so a blank name leaves it unset.
            if (StringUtils.isNotEmpty(mcObTenant.getServiceName())) {
                builder.serviceNameInfo(TenantServiceNameInfo.builder()
                        .serviceName(mcObTenant.getServiceName())
                        .serviceNameStatus(mcObTenant.getServiceNameStatus()).build());
            }
            // A primary BasicTenant is attached to every result; for a tenant with no primary its
            // ids are simply null.
            BasicTenant primary = new BasicTenant();
            primary.setTenantId(mcObTenant.getPrimaryTenantId());
            primary.setOcpClusterId(mcObTenant.getPrimaryTenantOcpClusterId());
            builder.basicPrimaryTenant(primary);
            builder.ocpClusterView(OcpClusterView.of(ocpClusterMap.get(mcObTenant.getOcpClusterId())));
            tenants.add(builder.build());
        }
        return tenants;
    }

    @Override
    public void checkPrimaryTenantNotAliveWhenFailover(ObTenantEntity tenant,
            ObTenantPreCheckResult preCheckResult) {
        // The mc record is looked up by cluster name and local tenant id through the try-get
        // manager.
        McObTenant mcObTenant = findMcObTenant(tenant);
        // A missing record or one without primary info makes the check fail with
        // PRIMARY_TENANT_NOT_FOUND and skips the liveness probe entirely.
        if (mcObTenant == null || !mcObTenant.hasPrimaryInfo()) {
            addInvalidPreCheckResult(preCheckResult, ErrorCodes.OB_STANDBY_TENANT_PRIMARY_TENANT_NOT_FOUND,
                    tenant.getName());
            return;
        }
        BasicTenant basicTenant = BasicTenant.fromMcTenant(mcObTenant);
        basicTenant.setOcpCluster(OcpClusterView.of(ocpClusterManager.getOcpCluster(mcObTenant.getOcpClusterId())));
        preCheckResult.setPrimaryTenantInfo(basicTenant);
        preCheckResult.setPrimaryTenantServiceName(mcObTenant.getServiceName());
        // The try-get manager is used because the primary is looked up by its OCP cluster id and
        // tenant id, which may point into another OCP cluster.
        McObTenantOperationManager mcObTenantOperationManager =
                OcpMultiClusterOperationManagers.tryGetMcObTenantOperationManager();
        McObTenant primaryMcObTenant = mcObTenantOperationManager.getMcObTenant(
                mcObTenant.getPrimaryTenantOcpClusterId(), mcObTenant.getPrimaryTenantId());

        // The primary counts as not alive when every LS has no leader; if that query throws, the
        // fallback instead treats a primary that cannot be connected to as not alive.
        boolean primaryTenantNotAlive = false;
        try {
            ObOperator primaryOperator = mcObClusterOperatorFactory.createObOperator(primaryMcObTenant.getClusterName());
            primaryTenantNotAlive = ObTenantOperationChecker.checkTenantAllLsNoLeader(primaryOperator.tenant(),
                    primaryMcObTenant.getObTenantId());
            log.info("Tenant={} all ls has no leader:{}.", primaryMcObTenant.getTenantName(), primaryTenantNotAlive);
        } catch (Exception ex) {
            log.info("Can not get ls leader from ob, check tenant connectable instead.", ex);
            // The fallback inverts connectability: a successful listDatabases probe leaves
            // primaryTenantNotAlive false, which then fails the precheck.
            primaryTenantNotAlive = !checkTenantConnectable(primaryMcObTenant.getOcpClusterId(),
                    primaryMcObTenant.getTenantId());
            log.info("Tenant={} connectable:{}.", primaryMcObTenant.getTenantName(), !primaryTenantNotAlive);
        }
        // A live primary blocks failover; the message reads like "OcpClusterId:3,Tenant:t1" for
        // primary tenant t1 in OCP cluster 3.
        if (!primaryTenantNotAlive) {
            String errMsg = "OcpClusterId:" + primaryMcObTenant.getOcpClusterId() + ",Tenant:"
                    + primaryMcObTenant.getTenantName();
            addInvalidPreCheckResult(preCheckResult, ErrorCodes.OB_STANDBY_TENANT_PRIMARY_TENANT_ALIVE, errMsg);
        }
    }

    @Override
    public boolean isPrimaryTenantInSameCluster(ObTenantEntity tenant) {
        McObTenant mcObTenant = findMcObTenant(tenant);
        // Primary and standby must first share an OCP cluster id; for example, OCP clusters 1 and
        // 2 return false before any lookup is made.
        if (!Objects.equals(mcObTenant.getOcpClusterId(), mcObTenant.getPrimaryTenantOcpClusterId())) {
            return false;
        }
        McObTenantOperationManager obTenantOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObTenantOperationManager();
        McObTenant primaryMcObTenant = obTenantOperationManager.getMcObTenant(
                mcObTenant.getPrimaryTenantOcpClusterId(), mcObTenant.getPrimaryTenantId());
        // Within one OCP cluster, the answer is true only when both tenants also sit in the same
        // OB cluster by name.
        return Objects.equals(primaryMcObTenant.getClusterName(), mcObTenant.getClusterName());
    }

    @Override
    public List<McObTenant> listStandbyTenants(ObTenantEntity tenant) {
        McObTenantOperationManager mcObTenantOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObTenantOperationManager();
        // Standbys are found by the tenant's local id together with the current OCP cluster id,
        // since a primary id is only meaningful within its OCP cluster.
        Long currentOcpClusterId = ocpClusterManager.getCurrentOcpClusterId();
        return mcObTenantOperationManager.listMcObTenantByPrimaryTenant(currentOcpClusterId, tenant.getId());
    }

    @Override
    public ServiceNameStatus analyzeTenantServiceNameStatus(ObTenantEntity tenant, String serviceName) {
        McObTenantOperationManager mcObTenantOperationManager =
                OcpMultiClusterOperationManagers.getMcObTenantOperationManagerPreferLeader();
        // Delegates the status decision to the manager, passing cluster name, tenant id, current
        // role and the proposed name.
        return mcObTenantOperationManager.analyzeTenantServiceNameStatus(tenant.getObCluster().getName(),
                tenant.getId(), tenant.getRole(), serviceName);
    }

    @Override
    public List<BasicTenant> listAllTenantWithValidServiceName() {
        // Collectors.toMap requires distinct OCP cluster ids; each tenant is paired with its OCP
        // cluster view by the record's ocpClusterId.
        Map<Long, OcpClusterView> ocpClusterMap = ocpClusterManager.getAllOcpClusters().stream()
                .collect(Collectors.toMap(OcpCluster::getId, OcpClusterView::of));
        McObTenantOperationManager mcObTenantOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObTenantOperationManager();
        List<BasicTenant> tenants = mcObTenantOperationManager.listAllMcObTenants()
                .stream()
                .filter(McObTenant::hasValidServiceName)
                .map(t -> BasicTenant.fromMcTenant(t, ocpClusterMap.get(t.getOcpClusterId())))
                .collect(Collectors.toList());
        // Cluster ids are filled in afterwards from the OB 4.x cluster list.
        attachClusterInfoForOb4(tenants);
        return tenants;
    }

    @Override
    public List<BasicTenant> listServiceNameConflictTenants(String clusterName, Long tenantId, String serviceName) {
        McObTenantOperationManager mcObTenantOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObTenantOperationManager();
        // Candidates are all records carrying the same service name, across every OCP cluster.
        List<McObTenant> mcObTenants = mcObTenantOperationManager.listMcObTenantByServiceName(serviceName);
        Map<Long, OcpClusterView> ocpClusterMap = ocpClusterManager.getAllOcpClusters().stream()
                .collect(Collectors.toMap(OcpCluster::getId, OcpClusterView::of));
        List<McObTenant> relationTenants = mcObTenantOperationManager.listAllTenantsInSameStandbyRelation(
                clusterName, tenantId);
        // Tenants in the same primary/standby relation are excluded, since they may share a
        // service name; the contains check relies on McObTenant equality.
        List<BasicTenant> conflictTenants = mcObTenants.stream()
                .filter(t -> t.hasValidServiceName() && !relationTenants.contains(t))
                .map(t -> BasicTenant.fromMcTenant(t, ocpClusterMap.get(t.getOcpClusterId())))
                .collect(Collectors.toList());
        attachClusterInfoForOb4(conflictTenants);
        return conflictTenants;
    }

    @Override
    public List<McTenantKey> buildInvalidServiceNameTenantKeyForFailover(ObTenantEntity tenant,
            String serviceName) {
        // Versions without service-name support get an empty, mutable list, so callers can treat
        // "nothing to invalidate" the same way.
        if (!TenantValidateUtils.versionSupportServiceName(tenant)) {
            return new ArrayList<>();
        }
        McObTenantOperationManager mcObTenantOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObTenantOperationManager();
        List<McObTenant> tenants = mcObTenantOperationManager.listAllTenantsInSameStandbyRelation(
                tenant.getObCluster().getName(), tenant.getId());

        Long currentOcpClusterId = ocpClusterManager.getCurrentOcpClusterId();
        McObTenant mcObTenant = McObTenant.fromEntity(tenant, currentOcpClusterId);
        // The subtree of the tenant taking over as primary contains the tenant itself, which the
        // next filter removes; the equality checks rely on McObTenant.equals matching this freshly
        // built record to its stored copy.
        List<McObTenant> subTenants = Beans.mcTenantOperationHelper().findSubtreeTenants(mcObTenant, tenants);
        List<McObTenant> standbyTenantsOfNewPrimary =
                subTenants.stream().filter(t -> !t.equals(mcObTenant)).collect(Collectors.toList());
        // Everything else in the relation is the old primary's side. For example, with A as
        // primary, B and D as A's standbys and C as B's standby, failing over to B gives new-side
        // standbys {C} and old side {A, D}.
        List<McObTenant> subTenantsOfOldPrimary =
                tenants.stream().filter(t -> !t.equals(mcObTenant) && !standbyTenantsOfNewPrimary.contains(t))
                        .collect(Collectors.toList());
        List<McObTenant> invalidServiceNameTenants;
        Set<String> conflictServiceNames;
        // With a service name given, old-side tenants clashing with the new side's names or with
        // that name are invalidated: if C has s2 and the name is s1, the set is {s2, s1}, and A
        // holding s1 is returned.
        if (StringUtils.isNotEmpty(serviceName)) {
            invalidServiceNameTenants = subTenantsOfOldPrimary;
            conflictServiceNames = getServiceNameSet(standbyTenantsOfNewPrimary);
            conflictServiceNames.add(serviceName);
        } else {
            invalidServiceNameTenants = standbyTenantsOfNewPrimary;
            conflictServiceNames = getServiceNameSet(subTenantsOfOldPrimary);
        }
        // Only tenants whose service name is valid are returned, as keys, never as records.
        return invalidServiceNameTenants.stream()
                .filter(McObTenant::hasValidServiceName)
                .filter(t -> conflictServiceNames.contains(t.getServiceName()))
                .map(McTenantKey::keyOf)
                .collect(Collectors.toList());
    }

    @Override
    public List<McTenantKey> buildDeleteServiceNameTenantKeyForDisconnect(ObTenantEntity standby) {
        McObTenantOperationManager mcObTenantOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObTenantOperationManager();
        // The standby record is found by name, while the relation is listed by the standby's local
        // id.
        McObTenant mcObTenant = mcObTenantOperationManager.getMcObTenant(standby.getObCluster().getName(),
                standby.getName());
        List<McObTenant> mcObTenants = mcObTenantOperationManager.listAllTenantsInSameStandbyRelation(
                standby.getObCluster().getName(), standby.getId());
        // Every tenant in the standby's subtree with a non-empty service name is returned, whether
        // or not hasValidServiceName would accept it, so all of their names can be deleted on
        // disconnect.
        List<McObTenant> subTenants = Beans.mcTenantOperationHelper().findSubtreeTenants(mcObTenant, mcObTenants);
        return subTenants.stream().filter(t -> StringUtils.isNotEmpty(t.getServiceName()))
                .map(McTenantKey::keyOf)
                .collect(Collectors.toList());
    }

    @Override
    public void attachPrimaryStandbyTenantInfo(List<? extends Tenant> tenants, boolean withObFullVersion) {
        McObTenantOperationManager obTenantOperationManager =
                OcpMultiClusterOperationManagers.getMcObTenantOperationManagerPreferLeader();
        // map(primaryKey, list<mc ob tenant>)
        List<McObTenant> allMcObTenants = obTenantOperationManager.listAllMcObTenants();
        // Records are grouped by their primary's key, with records that have no primary under
        // EMPTY_KEY, so a tenant's standbys are found in a single get by its own key.
        Map<McTenantKey, List<McObTenant>> primaryTenantMap = allMcObTenants.stream()
                .collect(Collectors.groupingBy(
                        t -> t.getPrimaryTenantId() != null ? McTenantKey.primaryKeyOf(t) : McTenantKey.EMPTY_KEY));
        // map(key, mc ob tenant)
        Map<McTenantKey, McObTenant> tenantMap = allMcObTenants.stream()
                .collect(Collectors.toMap(McTenantKey::keyOf, t -> t));

        // use map to avoid query collection repeatedly
        Map<String, ObClusterEntity> clusterEntityMap = new HashMap<>();
        // Both caches outlive any single tenant and are filled lazily by mapToBasicTenant, so each
        // cluster is fetched at most once per call.
        Map<String, McObCluster> mcObClusterMap = new HashMap<>();

        for (Tenant tenant : tenants) {
            // Matching is by cluster name and tenant name through a linear scan, and tenants with
            // no mc record are left untouched.
            McObTenant mcObTenant = findMcObTenantInList(allMcObTenants, tenant);
            if (mcObTenant == null) {
                continue;
            }
            if (mcObTenant.getPrimaryTenantId() != null) {
                // The primary is found by the key built from the record's primary OCP cluster id
                // and tenant id.
                McObTenant primaryTenant = tenantMap.get(McTenantKey.primaryKeyOf(mcObTenant));
                tenant.setBasicPrimaryTenant(
                        mapToBasicTenant(primaryTenant, clusterEntityMap, mcObClusterMap, withObFullVersion));
            }
            List<McObTenant> standbyTenants = primaryTenantMap.get(McTenantKey.keyOf(mcObTenant));
            // The standby list is set only when at least one record names this tenant as primary;
            // otherwise the existing value is kept.
            if (CollectionUtils.isNotEmpty(standbyTenants)) {
                tenant.setBasicStandbyTenantList(standbyTenants.stream()
                        .map(t -> mapToBasicTenant(t, clusterEntityMap, mcObClusterMap, withObFullVersion))
                        .collect(Collectors.toList()));
            }
        }
    }

    @Override
    public void attachStandbyLogRestoreInfo(List<TenantInfo> tenantInfoList) {
        // Create tenant operator map.
        Map<String, TenantOperator> operatorMap = new HashMap<>();
        // Primary clusters are added too, so the delay between primary and standby can be measured
        // with both operators.
        Set<String> clusterNames = new HashSet<>();
        for (TenantInfo tenantInfo : tenantInfoList) {
            clusterNames.add(tenantInfo.getClusterName());
            // Maybe the primary tenant has been deleted.
            if (tenantInfo.getBasicPrimaryTenant() != null) {
                clusterNames.add(tenantInfo.getBasicPrimaryTenant().getClusterName());
            }
        }
        for (String clusterName : clusterNames) {
            if (operatorMap.containsKey(clusterName)) {
                continue;
            }
            // A cluster whose operator cannot be created is logged and left out, and its tenants
            // are later skipped with a warning.
            try {
                ObOperator obOperator = mcObClusterOperatorFactory.createObOperator(clusterName);
                operatorMap.put(clusterName, obOperator.tenant());
            } catch (Exception ex) {
                log.warn("An exception occurred when creating tenant operator(clusterName={}), just skip.", clusterName,
                        ex);
            }
        }
        log.info("These operators: {} have been created.", operatorMap.keySet());
        // Each tenant is wrapped in its own try, so one tenant failing leaves others unaffected
        // and leaves its own logRestoreInfo unset.
        for (TenantInfo tenantInfo : tenantInfoList) {
            if (operatorMap.containsKey(tenantInfo.getClusterName())) {
                TenantOperator tenantOperator = operatorMap.get(tenantInfo.getClusterName());
                try {
                    LogRestoreInfo logRestoreInfo = new LogRestoreInfo();
                    ObTenant obTenant = tenantOperator.getTenant(tenantInfo.getObTenantId());
                    // A standby reports its tenant sync and readable SCNs, while other roles use
                    // the log end SCN of LS 1 as the sync SCN.
                    if (tenantInfo.getRole() == TenantRole.STANDBY) {
                        logRestoreInfo.setSyncScn(obTenant.getSyncScn());
                        logRestoreInfo.setReadableScn(obTenant.getReadableScn());
                    } else {
                        Long lsLogEndScn = tenantOperator.getLsLogEndScn(tenantInfo.getObTenantId(), 1L);
                        logRestoreInfo.setSyncScn(lsLogEndScn);
                    }

                    if (tenantInfo.getRole() == TenantRole.STANDBY) {
                        BasicTenant primaryTenant = tenantInfo.getBasicPrimaryTenant();
                        // The primary tenant may have been deleted.
                        if (primaryTenant != null && operatorMap.containsKey(primaryTenant.getClusterName())) {
                            TenantOperator primaryOperator = operatorMap.get(primaryTenant.getClusterName());
                            Optional<Long> syncDelayTime =
                                    mcTenantOperationHelper.getStandbyTenantSyncDelayTime(primaryTenant.getTenantName(),
                                            tenantInfo.getName(), primaryOperator, tenantOperator);
                            // The helper's delay is divided by 1000.0, so a value of 2500 is
                            // stored as 2.5.
                            syncDelayTime.ifPresent(
                                    delayTime -> logRestoreInfo.setDelayTime(delayTime.longValue() / 1000.0));
                        }

                        // Get recovery delay.
                        if (TenantValidateUtils.versionSupportStandbyRecoveryDelay(tenantInfo.getObVersion())) {
                            // This nested try lets a failed restore-source read leave the other
                            // fields filled in.
                            try {
                                ObLogRestoreSource restoreSource =
                                        tenantOperator.getLogRestoreSource(tenantInfo.getObTenantId());
                                Long recoveryDelay = restoreSource == null ? null : restoreSource.getRecoveryDelay();
                                // A null source or delay stays null; otherwise integer division by
                                // one million applies, so 30000000 becomes 30 and 999999 becomes
                                // 0.
                                Long recoveryDelaySeconds =
                                        recoveryDelay == null ? null : recoveryDelay / (long) 1000000;
                                logRestoreInfo.setRecoveryDelaySeconds(recoveryDelaySeconds);
                            } catch (Exception ex) {
                                log.warn("Can't get recovery delay for tenant={} from ob.", tenantInfo.getName(), ex);
                            }
                        }

                        if (ObSdkUtils.versionAfter(tenantInfo.getObVersion(), "4.2.0.0")) {
                            List<ObLsLogRestoreStatus> logRestoreStatus =
                                    tenantOperator.getLogRestoreStatus(tenantInfo.getObTenantId());
                            logRestoreInfo.setObLsLogRestoreStatusList(logRestoreStatus);
                            logRestoreInfo.setTenantRestoreStatus(
                                    TenantRestoreStatus.fromObLsLogRestoreStatusList(logRestoreStatus));
                        } else if (ObSdkUtils.versionAfter(tenantInfo.getObVersion(), "4.1.0.0")) {
                            Long recoveryUntilScn = obTenant.getRecoveryUntilScn();
                            Long syncScn = obTenant.getSyncScn();
                            // An SCN at or past the recovery-until point means replay has stopped:
                            // with both at 100 the status is SUSPEND, while sync 99 against 100
                            // gives NORMAL.
                            if (syncScn >= recoveryUntilScn) {
                                logRestoreInfo.setTenantRestoreStatus(TenantRestoreStatus.SUSPEND);
                            } else {
                                logRestoreInfo.setTenantRestoreStatus(TenantRestoreStatus.NORMAL);
                            }
                        }
                    }
                    log.info("Tenant={} log restore info: {}", tenantInfo.getName(), logRestoreInfo);
                    tenantInfo.setLogRestoreInfo(logRestoreInfo);
                } catch (Exception ex) {
                    log.warn("Can't get log restore info for tenant={} from ob.", tenantInfo.getName(), ex);
                }
            } else {
                log.warn("Can't get log restore info for tenant={} because there is no operator in map.",
                        tenantInfo.getName());
            }
        }
    }

    @Override
    public void updatePrimaryTenant(Long tenantId, Long primaryTenantOcpClusterId, Long primaryTenantId) {
        McObTenantOperationManager mcObTenantOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObTenantOperationManager();
        Long currentOcpClusterId = ocpClusterManager.getCurrentOcpClusterId();
        // The standby is identified by the current OCP cluster id plus its local id, and the
        // primary by the passed pair.
        mcObTenantOperationManager.updatePrimaryTenant(currentOcpClusterId, tenantId, primaryTenantOcpClusterId,
                primaryTenantId);
    }

    @Override
    public List<McTenantKey> findSubtreeTenants(ObTenantEntity tenant) {
        Long currentOcpClusterId = ocpClusterManager.getCurrentOcpClusterId();
        // A record is built from the entity and the current OCP cluster id, then passed to the
        // helper's one-argument overload.
        McObTenant mcObTenant = McObTenant.fromEntity(tenant, currentOcpClusterId);
        List<McObTenant> subtreeTenants = mcTenantOperationHelper.findSubtreeTenants(mcObTenant);
        return subtreeTenants.stream().map(McTenantKey::keyOf).collect(Collectors.toList());
    }

    @Override
    public void updateTenantRole(Long tenantId, TenantRole role) {
        Long currentOcpClusterId = ocpClusterManager.getCurrentOcpClusterId();
        McObTenantOperationManager mcObTenantOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObTenantOperationManager();
        // The role update is scoped to the current OCP cluster's tenant id.
        mcObTenantOperationManager.updateTenantRole(currentOcpClusterId, tenantId, role);
    }

    @Override
    public void attachProtectionModeInfo(List<TenantInfo> tenantInfoList) {
        Set<String> clusterNames = tenantInfoList.stream().map(Tenant::getClusterName).collect(Collectors.toSet());
        Map<String, TenantOperator> operatorMap = new HashMap<>();
        // Operator creation failures are logged, and the cluster's tenants are then skipped
        // because no operator is found for them.
        clusterNames.forEach(clusterName -> {
            try {
                operatorMap.put(clusterName, mcObClusterOperatorFactory.createObOperator(clusterName).tenant());
            } catch (Exception ex) {
                log.warn("Init tenant operator of cluster {} failed", clusterName, ex);
            }
        });

        for (TenantInfo tenantInfo : tenantInfoList) {
            // Tenants without a positive OB tenant id, or still being created, have nothing to
            // query on OB and are skipped.
            if (tenantInfo.getObTenantId() == null || tenantInfo.getObTenantId() <= 0
                    || TenantStatus.CREATING.equals(tenantInfo.getStatus())) {
                continue;
            }
            TenantOperator tenantOperator = operatorMap.get(tenantInfo.getClusterName());
            if (tenantOperator != null) {
                // Unlike the operator setup, this read is not wrapped in a try, so an error here
                // propagates to the caller.
                ObTenant tenant = tenantOperator.getTenant(tenantInfo.getObTenantId());
                tenantInfo.setProtectionMode(tenant.getProtectionMode());
                tenantInfo.setProtectionLevel(tenant.getProtectionLevel());
            }
        }
    }

    /**
     * Returns the first record whose cluster name and tenant name both match, or null; this costs
     * one scan per tenant, proportional to all records.
     */
    private McObTenant findMcObTenantInList(List<McObTenant> allMcObTenants, Tenant tenant) {
        return allMcObTenants.stream()
                .filter(t -> t.getClusterName().equals(tenant.getClusterName()) && t.getTenantName()
                        .equals(tenant.getName()))
                .findFirst()
                .orElse(null);
    }

    private Set<String> getServiceNameSet(List<McObTenant> mcObTenants) {
        // Null and empty service names are dropped, so they can never count as a conflict.
        return mcObTenants.stream().map(McObTenant::getServiceName)
                .filter(org.apache.commons.lang3.StringUtils::isNotEmpty).collect(Collectors.toSet());
    }

    private void attachClusterInfoForOb4(List<BasicTenant> basicTenants) {
        McObClusterOperationManager mcObClusterOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObClusterOperationManager();
        Map<String, McObCluster> clusterMap = mcObClusterOperationManager.listAllObClusters()
                .stream()
                .filter(cluster -> ObSdkUtils.versionAfter(cluster.getObVersion(), "4.0.0.0"))
                .collect(Collectors.toMap(McObCluster::getObClusterName, cluster -> cluster));
        basicTenants.forEach(tenant -> {
            McObCluster mcObCluster = clusterMap.get(tenant.getClusterName());
            // Fills in both the OCP-side cluster id and the OB cluster id from the matched mc
            // cluster.
            tenant.setClusterId(mcObCluster.getOcpObClusterId());
            tenant.setObClusterId(mcObCluster.getObClusterId());
        });
    }

    private Optional<McObTenant> tryFindPrimaryFromObLogRestoreSource(
            McObTenantOperationManager mcObTenantOperationManager,
            ObLogRestoreSource restoreSource, ObTenant obTenant) {
        if (restoreSource == null) {
            log.warn("Input param ObLogRestoreSource is null, can't find primary tenant.");
            return Optional.empty();
        }
        // Only a SERVICE-type source names a primary over the network; any other type cannot be
        // traced back to a tenant.
        if (!ObLogRestoreType.SERVICE.equals(restoreSource.getType())) {
            log.warn("Sync a non-network mode standby tenant, but can't find its primary tenant. tenant info:{}",
                    obTenant);
            return Optional.empty();
        }
        ObLogRestoreSource.ServiceValue serviceValue = restoreSource.getServiceValue();
        List<ObAccessPoint> accessPoints = serviceValue.getAccessPoint();
        if (CollectionUtils.isEmpty(accessPoints)) {
            log.warn("The standby tenant access points is empty, tenant info:{}", obTenant);
            return Optional.empty();
        }

        // OB cluster id plus OB tenant id may match several records, for example in different OCP
        // clusters, so the access points narrow the match.
        Long obClusterId = restoreSource.getServiceValue().getClusterId();
        Long obTenantId = restoreSource.getServiceValue().getTenantId();
        List<McObTenant> obTenants = mcObTenantOperationManager
                .listMcObTenantByObClusterIdAndObTenantId(obClusterId, obTenantId);
        if (CollectionUtils.isEmpty(obTenants)) {
            log.warn("Tenant not found, ob cluster id:{}, ob tenant id:{}", obClusterId, obTenantId);
            return Optional.empty();
        }

        List<String> accessIpList = accessPoints.stream().map(ObAccessPoint::getSvrIp).collect(Collectors.toList());
        McObTenant primary = obTenants.stream().filter(t -> {
            List<ObServerAddr> unitList = t.getAccessPoints();
            return CollectionUtils.isNotEmpty(unitList)
                    && unitList.stream().anyMatch(u -> accessIpList.contains(u.getAddress()));
        }).findFirst().orElse(null);
        if (primary == null) {
            log.info("The standby tenant's primary is not in ocp, tenant name:{}", serviceValue.getTenantName());
            return Optional.empty();
        }
        // The tenant name in the source must equal the matched record's name as well; otherwise no
        // primary is reported.
        if (!primary.getTenantName().equals(serviceValue.getTenantName())) {
            log.info("The standby tenant info not match, ob tenant name:{}, tenant entity name:{}",
                    serviceValue.getTenantName(), primary.getTenantName());
            return Optional.empty();
        }
        return Optional.of(primary);
    }

    private void createReadOnlyUserCredential(McObTenant primary, McObTenant standby,
            String username) {
        log.info("Create read only user credential for tenant:{}", standby.getTenantName());
        String password = null;
        // When both tenants share an OCP cluster, the password comes from the first matching
        // stored credential; otherwise it is fetched from the primary OCP cluster's IAM manager.
        if (primary.getOcpClusterId().equals(standby.getOcpClusterId())) {
            List<Credential> credentials = credentialService
                    .listCredentials(
                            SearchCredentialParam.ob(primary.getClusterName(), primary.getTenantName(), username));
            if (CollectionUtils.isNotEmpty(credentials)) {
                password = credentials.get(0).getObJdbcSecret().getPassword();
            }
        } else {
            IamOperationManager iamOperationManager =
                    OcpMultiClusterOperationManagers.getIamOperationManager(primary.getOcpClusterId());
            password = iamOperationManager.acquireTenantPassword(primary.getClusterName(), primary.getTenantName(),
                    username).orElse(null);
        }
        // Without a password, the standby gets no credential and the link made by the caller stays
        // in place.
        if (password == null) {
            log.warn("Readonly user {} credential of tenant {} is not found", username, primary.getTenantName());
            return;
        }

        McObClusterOperationManager mcObClusterOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObClusterOperationManager();
        // The first cluster listed under the standby's cluster name supplies the ids, so the list
        // is expected to be non-empty.
        McObCluster mcObCluster = mcObClusterOperationManager.listObClusters(standby.getClusterName()).get(0);
        CreateCredentialParam param = new CreateCredentialParam();
        param.setTargetType(AccessTargetType.OB);
        param.setValidate(false);
        param.setObJdbcCredentialProperty(
                ObJdbcCredentialProperty.builder()
                        .clusterId(mcObCluster.getOcpObClusterId())
                        .clusterName(mcObCluster.getObClusterName())
                        .tenantName(standby.getTenantName())
                        .username(username)
                        .password(password).build());
        // createOrReplace means a repeated call overwrites the standby's credential for this
        // username instead of adding another one.
        credentialService.createOrReplaceCredential(param);
        log.info("Success to create ob credential for tenant:{}, username:{}", standby.getTenantName(), username);
    }

    private void updateUnitInfo(McObTenant mcObTenant, ObTenantEntity tenant) {
        McObTenantOperationManager mcObTenantOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObTenantOperationManager();
        ResourceOperator resourceOperator = systemObOperatorFactory.createResourceOperator(tenant.getClusterId());
        // The SQL port of the cluster's first server is applied to every unit server, and the
        // cluster is expected to have at least one server.
        Integer sqlPort = tenant.getObCluster().getServers().get(0).getSqlPort();
        // Units are read live from OB by the tenant's OB tenant id, using a system operator for
        // the tenant's cluster.
        List<ObServerKey> obServerKeys = resourceOperator.listTenantUnitServers(tenant.getObTenantId());
        List<ObServerAddr> currentAccessPoints = obServerKeys.stream()
                .map(key -> new ObServerAddr(key.getSvrIp(), sqlPort))
                .collect(Collectors.toList());

        List<ObServerAddr> accessPoints = mcObTenant.getAccessPoints();
        // do nothing if unit list compare equals
        if (accessPoints == null || accessPoints.size() != currentAccessPoints.size() || !new HashSet<>(
                accessPoints).containsAll(currentAccessPoints)) {
            log.info("Unit list of tenant {} changed, old:{}, current:{}, update now", tenant.getName(), accessPoints,
                    currentAccessPoints);
            mcObTenant.setAccessPoints(currentAccessPoints);
            mcObTenantOperationManager.saveMcObTenant(mcObTenant);
        }
    }

    private boolean checkTenantConnectable(Long ocpClusterId, Long tenantId) {
        boolean connectable = true;
        try {
            // Listing databases is a cheap probe; any exception, including one while creating the
            // accessor, counts as not connectable.
            ObAccessor obAccessor = mcObTenantAccessorFactory.createObAccessor(ocpClusterId, tenantId);
            obAccessor.object().listDatabases();
            log.info("Tenant(ocpClusterId={}, tenantId={}) can be connected.", ocpClusterId, tenantId);
        } catch (Exception ex) {
            // The exception is not logged here; the outcome is carried only by the returned false.
            log.info("Tenant(ocpClusterId={}, tenantId={}) can not be connected.", ocpClusterId, tenantId);
            connectable = false;
        }
        return connectable;
    }

    private McObTenant findMcObTenant(ObTenantEntity tenant) {
        McObTenantOperationManager obTenantOperationManager =
                OcpMultiClusterOperationManagers.tryGetMcObTenantOperationManager();
        // The lookup uses the local tenant id with the cluster name, unlike the name-based lookups
        // elsewhere in this class.
        return obTenantOperationManager.getMcObTenant(tenant.getObCluster().getName(), tenant.getId());
    }

    private void addInvalidPreCheckResult(ObTenantPreCheckResult obTenantPreCheckResult,
            ErrorCodes errorCode,
            Object... args) {
        // Once invalid, the result stays invalid; each call appends one more entry, so several
        // failed checks accumulate.
        if (obTenantPreCheckResult.isValid()) {
            obTenantPreCheckResult.setValid(false);
        }
        // The message is localized from the error code's key, with args filling its placeholders.
        String errorMessage = i18nService.i18n(errorCode.getKey(), args);
        ObTenantPreCheckResult.PreCheckResult preCheckResult = ObTenantPreCheckResult.PreCheckResult.builder()
                .errorCode(errorCode.getCode())
                .errorMessage(errorMessage)
                .build();
        obTenantPreCheckResult.getCheckResults().add(preCheckResult);
    }

    /**
     * Map McObTenant to BasicTenant.
     */
    private BasicTenant mapToBasicTenant(McObTenant mcObTenant,
            Map<String, ObClusterEntity> clusterMap,
            Map<String, McObCluster> mcObClusterMap,
            boolean withObFullVersion) {
        // The identity and role fields come straight from the mc record; cluster, version, OCP
        // view and locality are added below.
        BasicTenant.BasicTenantBuilder basicTenantBuilder = BasicTenant.builder()
                .tenantId(mcObTenant.getTenantId())
                .obTenantId(mcObTenant.getObTenantId())
                .tenantName(mcObTenant.getTenantName())
                .clusterName(mcObTenant.getClusterName())
                .serviceName(mcObTenant.getServiceName())
                .serviceNameStatus(mcObTenant.getServiceNameStatus())
                .ocpClusterId(mcObTenant.getOcpClusterId())
                .role(mcObTenant.getRole())
                .logTransportMode(mcObTenant.getLogTransportMode());

        // A cache miss loads the primary mc cluster by name and caches it; a null result is cached
        // too, so a later miss for that name loads it again.
        McObCluster mcObCluster = mcObClusterMap.get(mcObTenant.getClusterName());
        if (mcObCluster == null) {
            McObClusterOperationManager obClusterOperationManager =
                    OcpMultiClusterOperationManagers.getMcObClusterOperationManagerPreferLeader();
            mcObCluster = obClusterOperationManager.getPrimaryMcObClusterByName(mcObTenant.getClusterName());
            mcObClusterMap.put(mcObTenant.getClusterName(), mcObCluster);
        }
        basicTenantBuilder.clusterId(mcObCluster.getOcpObClusterId())
                .obClusterId(mcObCluster.getObClusterId())
                .obShortVersion(mcObCluster.getObVersion());

        // The OCP cluster map is rebuilt on every call, so a list of N tenants lists all OCP
        // clusters N times.
        Map<Long, OcpClusterView> ocpClusterMap = ocpClusterManager.getAllOcpClusters().stream()
                .collect(Collectors.toMap(OcpCluster::getId, OcpClusterView::of));
        OcpClusterView ocpClusterView = ocpClusterMap.get(mcObTenant.getOcpClusterId());
        basicTenantBuilder.ocpCluster(ocpClusterView);

        // The full version needs a live call to an observer, so it is fetched only on request, and
        // never for a missing cluster entity or one whose status is MOVED_OUT.
        if (withObFullVersion) {
            ObClusterEntity obClusterEntity = clusterMap.get(mcObTenant.getClusterName());
            if (obClusterEntity == null) {
                obClusterEntity = getObClusterEntity(mcObCluster);
                clusterMap.put(mcObTenant.getClusterName(), obClusterEntity);
            }
            if (obClusterEntity != null && !ObClusterStatus.MOVED_OUT.equals(obClusterEntity.getStatus())) {
                ObVersion obVersion = ClusterOperationUtils.getFullVersionFromObServer(obClusterEntity);
                basicTenantBuilder.obVersion(obVersion.getFullVersion());
            }
        }

        // Locality is best-effort: it is read from the tenant's own OCP cluster, and on failure it
        // is logged and left unset while the rest is still returned.
        try {
            ObTenantOperationManager primaryObTenantOperationManager =
                    OcpMultiClusterOperationManagers.getObTenantOperationManager(mcObTenant.getOcpClusterId());
            ObTenantEntity obTenant =
                    primaryObTenantOperationManager.getObTenant(mcObTenant.getTenantId());
            basicTenantBuilder.locality(obTenant.getLocality());
        } catch (Exception e) {
            log.error("failed to get locality from tenant(ocpClusterId={}, tenantId={}) , error msg = {}",
                    mcObCluster.getOcpClusterId(), mcObTenant.getTenantId(), e.getMessage());
        }

        return basicTenantBuilder.build();
    }

    private ObClusterEntity getObClusterEntity(McObCluster mcObCluster) {
        // Returns null when no entity exists, through the inner orElse, or when safeExecute yields
        // no value, through the outer orElse; callers treat both the same way.
        return Safety.safeExecute(() -> {
            ObClusterOperationManager obClusterOperationManager =
                    OcpMultiClusterOperationManagers.getObClusterOperationManager(mcObCluster.getOcpClusterId());
            return obClusterOperationManager.getObClusterEntity(mcObCluster.getOcpObClusterId()).orElse(null);
        }).orElse(null);
    }
}
