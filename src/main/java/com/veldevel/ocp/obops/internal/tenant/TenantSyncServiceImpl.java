/*
 * Reconciles the meta database's tenant records for one OB cluster with the tenants that a system
 * operator reads from that cluster. syncAllTenant is the main path: it lists tenants, adds role,
 * read-only and service-name data, and orders primaries first. It then deletes records that have
 * been missing from OB longer than a grace period, and inserts or updates every listed tenant.
 * updateTenant is the per-tenant step shared by all entry points. It writes properties, job-driven
 * status, arbitration status, standby relations, unit info, service name and zone deploy mode, in
 * that order. The only state kept between calls is foundObsoleteTimeMap, which holds the time a
 * record was first found missing.
 */
package com.veldevel.ocp.obops.internal.tenant;

import com.veldevel.ocp.alarm.OcpAlarmService;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.common.lang.function.Safety;
import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.configurl.event.RefreshClusterCacheEvent;
import com.veldevel.ocp.core.constant.OcpConstant;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.iam.ResourceType;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.tenant.ObTenantInnerStatus;
import com.veldevel.ocp.core.constant.ob.tenant.ServiceNameStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.constant.ob.tenant.ZoneDeployMode;
import com.veldevel.ocp.core.distributed.event.DistributedEventPublisher;
import com.veldevel.ocp.core.metadb.repo.iam.UserEntity;
import com.veldevel.ocp.core.metadb.repo.iam.UserRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.ObJdbcSecret;
import com.veldevel.ocp.core.security.organization.OrganizationService;
import com.veldevel.ocp.core.security.organization.param.ResourceParam;
import com.veldevel.ocp.core.util.LocalityUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.McObTenantOperationAdapter;
import com.veldevel.ocp.obops.internal.diag.ObObservation;
import com.veldevel.ocp.obops.internal.diag.ObStatusAnalyzeService;
import com.veldevel.ocp.obops.internal.diag.TenantStatusTransitionEvent;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.TenantOperatorHelper;
import com.veldevel.ocp.obops.tenant.TenantSyncService;
import com.veldevel.ocp.obops.tenant.constants.TenantSyncStatus;
import com.veldevel.ocp.obops.tenant.event.DetectTenantEvent;
import com.veldevel.ocp.obops.tenant.event.UpdateServiceNameEvent;
import com.veldevel.ocp.obops.tenant.util.TenantValidateUtils;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObAccessPoint;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObLogRestoreSource;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObLogRestoreType;
import com.veldevel.ocp.obsdk.enums.RootServiceJobType;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantArbitrationStatus;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantJobProgress;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantServiceName;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.ObJdbcCredentialProperty;
import com.veldevel.ocp.service.credential.param.SearchCredentialParam;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import jakarta.annotation.Resource;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class TenantSyncServiceImpl implements TenantSyncService {

    /**
     * Grace period before a missing tenant is deleted. If a record is first found missing at time
     * T, a sync at T plus 3m1s deletes it, while a sync at exactly T plus 3m keeps it, because
     * needDelete uses a strict isBefore.
     */
    private static final Duration DELETE_OBSOLETE_TENANT_THRESHOLD = Duration.ofMinutes(3);

    /**
     * OB tenants whose name starts with this prefix are removed from the listing before anything
     * else. They are never inserted or updated, and a meta record whose OB id only appears under
     * such a name counts as missing.
     */
    private static final String AUX_RECOVER_TENANT_PREFIX = "AUX_RECOVER$";

    /**
     * Maps an entity id to the first time a sync found it missing from OB. It lives only in
     * memory, so a restart starts every grace period over. An entry is kept while the tenant stays
     * missing, so later syncs do not move its time forward.
     */
    private final Map<Long, Instant> foundObsoleteTimeMap = new HashMap<>();

    @Resource
    private TenantDaoManager tenantDaoManager;

    @Resource
    private ClusterDaoManager clusterDaoManager;

    @Resource
    private SystemObOperatorFactory systemObOperatorFactory;

    @Resource
    private CredentialService credentialService;

    @Resource
    private ApplicationEventPublisher applicationEventPublisher;

    @Resource
    private ObStatusAnalyzeService obStatusAnalysisService;

    @Resource
    private OcpClusterProperty ocpClusterProperty;

    @Resource
    private McObTenantOperationAdapter mcObTenantOperationAdapter;

    @Resource
    private TenantOperatorHelper tenantOperatorHelper;

    @Resource
    private DistributedEventPublisher distributedEventPublisher;

    @Resource
    private OcpAlarmService ocpAlarmService;

    @Resource
    private UserRepository userRepository;

    @Autowired
    private OrganizationService organizationService;

    /**
     * Used only by updateTenantZoneDeployMode to read the current zone deploy mode from OB.
     */
    @Autowired
    private TenantServiceImpl tenantServiceImpl;

    /**
     * Syncs a single tenant by id. It loads the entity, which must exist, lists all tenants of its
     * cluster through a new operator, and matches on the OB tenant id. If no OB tenant matches,
     * nothing is written, and the record is not tracked as missing either. Exceptions from
     * updateTenant reach the caller here. This path has no in-operation skip, no name-mismatch
     * check, and does not call the append methods that syncAllTenant runs.
     */
    public void syncTenant(Long tenantId) {
        ObTenantEntity entity = tenantDaoManager.nullSafeGetTenant(tenantId);
        Long clusterId = entity.getObCluster().getId();
        ObOperator operator = systemObOperatorFactory.createObOperator(clusterId);
        operator.tenant().listTenant().stream()
                .filter(tenant -> entity.getObTenantId().equals(tenant.getTenantId()))
                .findFirst()
                .ifPresent(obTenant -> updateTenant(entity, obTenant, operator.tenant()));
    }

    /**
     * Full reconciliation for one cluster: read OB, enrich the listing, delete stale records, then
     * insert or update each listed tenant. The deletion step reads and writes
     * foundObsoleteTimeMap, so the grace period only advances when this method is called
     * repeatedly.
     */
    public void syncAllTenant(Long clusterId) {
        ObClusterEntity clusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);
        List<ObTenantEntity> tenantList = tenantDaoManager.listTenant(clusterId);
        ObOperator operator = systemObOperatorFactory.createObOperator(clusterId);
        List<ObTenant> obTenantList = operator.tenant().listTenantBasic().stream()
                .filter(t -> !StringUtils.startsWith(t.getTenantName(), AUX_RECOVER_TENANT_PREFIX))
                .collect(Collectors.toList());
        // Returns before obsolete detection, so an empty or fully filtered listing never marks or
        // deletes any record.
        if (CollectionUtils.isEmpty(obTenantList)) {
            TenantSyncStatus.SyncTenant.warn("No tenant found for clusterId={}, clusterName={}, obClusterId={}",
                    clusterId, clusterEntity.getName(), clusterEntity.getObClusterId());
            return;
        }

        // Each enrichment call has its own try, so a failure in one does not stop the next. If
        // role or read-only data stays null, updateStandbyTenantInfo returns early on a null role,
        // and updateTenantProperties skips a null read-only flag.
        try {
            operator.tenant().appendTenantRole(obTenantList);
        } catch (Exception e) {
            // swallow exception
            TenantSyncStatus.SyncTenant.warn("Append tenant role failed, ", e);
        }
        try {
            operator.tenant().appendReadOnly(obTenantList);
        } catch (Exception e) {
            // swallow exception
            TenantSyncStatus.SyncTenant.warn("Append tenant read only failed, ", e);
        }
        try {
            operator.tenant().appendServiceName(obTenantList);
        } catch (Exception e) {
            // swallow exception
            obTenantList.forEach(tenant -> tenant.setServiceName(TenantServiceName.CANNOT_QUERY_SERVICE_NAME));
            TenantSyncStatus.SyncTenant.warn("Append tenant service name failed, ", e);
        }

        // need to sync STANDBY tenant after PRIMARY tenant, set PRIMARY tenant to front
        List<ObTenant> primaryFirstTenantList = obTenantList.stream()
                .filter(t -> TenantRole.PRIMARY.equals(t.getTenantRole())).collect(Collectors.toList());
        // removeAll followed by addAll puts primaries first and keeps the rest in their original
        // order. For example, [S1, P1, S2] becomes [P1, S1, S2], so a new primary of this cluster
        // is saved before a standby that looks it up.
        obTenantList.removeAll(primaryFirstTenantList);
        primaryFirstTenantList.addAll(obTenantList);
        List<Long> obTenantIds = primaryFirstTenantList.stream().map(ObTenant::getTenantId).toList();

        // CREATING records and records with a negative OB tenant id, for example -1, are never
        // counted as missing, whatever OB lists.
        List<ObTenantEntity> obsoleteTenants = tenantList.stream()
                .filter(entity -> entity.getStatus() != TenantStatus.CREATING)
                .filter(entity -> entity.getObTenantId() >= 0L)
                .filter(entity -> !obTenantIds.contains(entity.getObTenantId()))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(obsoleteTenants)) {
            TenantSyncStatus.ObsoleteTenantDetected.log(obsoleteTenants);
        }
        // The time is recorded before the deletion check. A tenant seen missing for the first time
        // therefore always survives this sync, because needDelete needs more than the threshold to
        // have passed. A tenant of this cluster that is listed again loses its recorded time.
        tenantList.stream()
                .filter(entity -> !obsoleteTenants.contains(entity))
                .forEach(entity -> foundObsoleteTimeMap.remove(entity.getId()));
        updateObsoleteTime(obsoleteTenants);

        // Only records first found missing more than the threshold ago pass this filter. On the
        // first sync that sees a record missing, the list is always empty for it.
        List<ObTenantEntity> tenantsToDelete = obsoleteTenants.stream()
                .filter(this::needDelete)
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(tenantsToDelete)) {
            TenantSyncStatus.DeleteObsoleteTenant.log(tenantsToDelete);
        }
        // Every deleted tenant is first passed to batchUpdatePrimaryTenant with null, and only
        // after that loop finishes does deleteTenant run for each one.
        tenantsToDelete.forEach(tenantEntity -> tenantDaoManager.batchUpdatePrimaryTenant(tenantEntity.getId(), null));
        tenantsToDelete.forEach(tenantDaoManager::deleteTenant);

        // The list is read again after the deletions. It is keyed by OB tenant id, and on
        // duplicate ids the first record wins. An OB tenant with no key here is treated as new.
        Map<Long, ObTenantEntity> tenantEntities = tenantDaoManager.listTenant(clusterId)
                .stream().collect(Collectors.toMap(ObTenantEntity::getObTenantId, o -> o, (o1, o2) -> o1));
        // syncNewTenant catches all of its exceptions and syncSingleTenant catches those from
        // updateTenant, so a tenant that fails there does not stop the loop.
        for (ObTenant obTenant : primaryFirstTenantList) {
            ObTenantEntity tenantEntity = tenantEntities.get(obTenant.getTenantId());
            if (tenantEntity == null) {
                this.syncNewTenant(clusterEntity, obTenant, operator.tenant());
            } else {
                this.syncSingleTenant(obTenant, tenantEntity, operator.tenant());
            }
        }
    }

    /**
     * Handles an OB tenant that has no record. It inserts only when needInsert agrees, then saves
     * the entity, registers it as an organization resource under the cluster's creator, publishes
     * a detect event, and runs updateTenant on the saved entity. Any exception is logged and
     * swallowed, and whatever was already saved stays. On the next sync a saved record takes the
     * syncSingleTenant path. The "done" log is written even when nothing was inserted.
     */
    private void syncNewTenant(ObClusterEntity clusterEntity, ObTenant obTenant, TenantOperator operator) {
        try {
            TenantSyncStatus.NewTenantDetected.log(obTenant);
            if (this.needInsert(obTenant, clusterEntity)) {
                ObTenantEntity entity = this.buildEntity(obTenant, clusterEntity);
                // The saved entity is used from here on because the org resource and updateTenant
                // both need its id.
                entity = tenantDaoManager.saveTenant(entity);
                String creatorName = clusterEntity.getCreator();
                addTenantOrgResource(creatorName, entity);
                this.detectTenant(entity);
                this.updateTenant(entity, obTenant, operator);
            }
            TenantSyncStatus.SyncTenant.info("save new tenant done, clusterId={}, obTenant={}",
                    clusterEntity.getId(), obTenant);
        } catch (Exception e) {
            TenantSyncStatus.SyncTenant.warn(
                    "save new tenant failed, clusterId={}, obTenant={}",
                    clusterEntity.getId(), obTenant, e);
        }
    }

    /**
     * Looks up the cluster creator by username. If no user is found, the default organization id
     * literal and OcpConstant.ADMIN_ROLE_ID are used. A user with a null organization keeps the
     * default organization but supplies its own id as creator.
     */
    private void addTenantOrgResource(String creatorName, ObTenantEntity entity) {
        UserEntity userEntity = userRepository.findByUsername(creatorName).orElse(null);
        Long organizationId = 10000000L;
        Long creatorId = OcpConstant.ADMIN_ROLE_ID;
        if (userEntity != null) {
            if (userEntity.getOrganizationId() != null) {
                organizationId = userEntity.getOrganizationId();
            }
            creatorId = userEntity.getId();
        }
        organizationService.addResource(organizationId,
                ResourceParam.builder().resourceType(ResourceType.TENANT)
                        .resourceId(entity.getId()).creatorId(creatorId).build());
    }

    /**
     * Updates one existing record. Records whose status reports isInOperation are left untouched.
     * On a name mismatch an alarm is raised and nothing is updated, and every later sync raises it
     * again while the names differ. If updateTenant fails, the tenant becomes UNAVAILABLE and a
     * transition event is published, but only when the loaded status was not already UNAVAILABLE,
     * so the event fires once per transition.
     */
    void syncSingleTenant(ObTenant obTenant, ObTenantEntity tenantEntity, TenantOperator operator) {
        if (tenantEntity.getStatus().isInOperation()) {
            return;
        }
        // StringUtils.equals treats two nulls as equal and one null as different.
        if (!StringUtils.equals(tenantEntity.getName(), obTenant.getTenantName())) {
            TenantSyncStatus.TenantNameMismatchDetected.log(tenantEntity.getId(), tenantEntity.getName(),
                    obTenant.getTenantName());
            this.sendTenantNameMismatchAlarm(tenantEntity, obTenant);
            return;
        }
        try {
            this.updateTenant(tenantEntity, obTenant, operator);
        } catch (Exception e) {
            TenantSyncStatus.SyncTenant.warn("update tenant failed, tenantId={}, obTenant={}",
                    tenantEntity.getId(), obTenant, e);
            // This is the status loaded before updateTenant ran. updateTenant may already have
            // written another status, such as MODIFYING, to the database without changing the
            // entity, so the event's from-status is the loaded one.
            TenantStatus currentStatus = tenantEntity.getStatus();
            if (currentStatus != TenantStatus.UNAVAILABLE) {
                applicationEventPublisher.publishEvent(
                        TenantStatusTransitionEvent.builder()
                                .tenantId(tenantEntity.getId())
                                .fromStatus(currentStatus)
                                .toStatus(TenantStatus.UNAVAILABLE)
                                .exception(e)
                                .build());
                tenantDaoManager.updateStatus(tenantEntity.getId(), TenantStatus.UNAVAILABLE);
            }
        }
    }

    /**
     * The alarm carries both the stored and the actual tenant name, together with cluster and OB
     * tenant identifiers as labels.
     */
    private void sendTenantNameMismatchAlarm(ObTenantEntity entity, ObTenant obTenant) {
        OcpAlarm alarm = new OcpAlarm();
        alarm.setAlarmType("ob_tenant_name_mismatch");
        OcpLabels labels = new OcpLabels();
        labels.put("ob_cluster_name", entity.getObCluster().getName());
        labels.put("ob_cluster_id", String.valueOf(entity.getObCluster().getObClusterId()));
        labels.put("tenant_name", entity.getName());
        labels.put("ob_tenant_id", String.valueOf(entity.getObTenantId()));
        labels.put("actual_tenant_name", obTenant.getTenantName());
        alarm.setLabels(labels);
        ocpAlarmService.create(alarm);
    }

    /**
     * Marks the cluster's sys tenant UNAVAILABLE only if it is not already. The status is written
     * first, then the optional alarm is sent, then the event is published. If alarm creation
     * throws, the status stays written but the event is not published.
     */
    public void markSysTenantUnavailable(Long clusterId, boolean needAlarm, Exception ex) {
        ObTenantEntity sysTenant = tenantDaoManager.getSysTenant(clusterId);
        Long tenantId = sysTenant.getId();
        TenantStatus currentStatus = sysTenant.getStatus();
        if (currentStatus != TenantStatus.UNAVAILABLE) {
            TenantSyncStatus.UpdateTenantStatus.log(tenantId, currentStatus, TenantStatus.UNAVAILABLE);
            tenantDaoManager.updateStatus(tenantId, TenantStatus.UNAVAILABLE);
            sendSyncSysTenantFailedAlarm(sysTenant, needAlarm, ex);
            applicationEventPublisher.publishEvent(TenantStatusTransitionEvent.builder()
                    .tenantId(tenantId)
                    .fromStatus(currentStatus)
                    .toStatus(TenantStatus.UNAVAILABLE)
                    .exception(ex)
                    .build());
        }
    }

    /**
     * When needAlarm is true, ex must be non-null because its message becomes the error_message
     * label.
     */
    private void sendSyncSysTenantFailedAlarm(ObTenantEntity obTenantEntity, boolean needAlarm, Exception ex) {
        if (!needAlarm) {
            return;
        }
        OcpAlarm alarm = new OcpAlarm();
        alarm.setAlarmType("ob_tenant_info_sync_failed");
        OcpLabels labels = new OcpLabels();
        labels.put("ob_cluster_name", obTenantEntity.getObCluster().getName());
        labels.put("ob_cluster_id", String.valueOf(obTenantEntity.getObCluster().getObClusterId()));
        labels.put("tenant_name", obTenantEntity.getName());
        labels.put("ob_tenant_id", String.valueOf(obTenantEntity.getObTenantId()));
        labels.put("error_message", ex.getMessage());
        alarm.setLabels(labels);
        ocpAlarmService.create(alarm);
    }

    @Override
    public void detectTenant(ObTenantEntity entity) {
        DetectTenantEvent event = new DetectTenantEvent(entity);
        applicationEventPublisher.publishEvent(event);
    }

    /**
     * A time is stored only the first time a record is seen missing. Later calls never move it
     * forward, so the grace period is counted from the first sighting.
     */
    private void updateObsoleteTime(List<ObTenantEntity> obsoleteTenants) {
        for (ObTenantEntity tenant : obsoleteTenants) {
            Long tenantId = tenant.getId();
            if (!foundObsoleteTimeMap.containsKey(tenantId)) {
                foundObsoleteTimeMap.put(tenantId, Instant.now());
            }
        }
    }

    /**
     * Returns false for records with no recorded time. Otherwise the recorded time must be
     * strictly earlier than now minus three minutes.
     */
    private boolean needDelete(ObTenantEntity tenant) {
        Long tenantId = tenant.getId();
        if (!foundObsoleteTimeMap.containsKey(tenantId)) {
            return false;
        }
        Instant foundObsoleteTime = foundObsoleteTimeMap.get(tenantId);
        return foundObsoleteTime.isBefore(Instant.now().minus(DELETE_OBSOLETE_TENANT_THRESHOLD));
    }

    /**
     * When the cluster is CREATING, every new tenant is inserted at once. Otherwise the OB tenant
     * must have existed for more than 120 seconds: 120 is skipped and 121 is inserted. A skipped
     * tenant is looked at again on the next sync.
     */
    private boolean needInsert(ObTenant obTenant, ObClusterEntity clusterEntity) {
        if (ObClusterStatus.CREATING == clusterEntity.getStatus()) {
            return true;
        }
        return obTenant.getExistSeconds() > 120;
    }

    /**
     * OB tenant ids of zero or below are rejected with IllegalArgumentException before any write.
     * Properties are written first, so their status resets run before the job checks. The job
     * checks compare against the status the entity was loaded with, because these calls write the
     * database but not the entity.
     */
    private void updateTenant(ObTenantEntity entity, ObTenant obTenant, TenantOperator operator) {
        Validate.isTrue(entity.getObTenantId() > 0, "invalid negative obTenantId for tenant: " + entity.getName());

        this.updateTenantProperties(entity, obTenant);
        this.updateStatusByRootServiceJob(entity, RootServiceJobType.ALTER_TENANT_LOCALITY, operator);
        this.updateStatusByRootServiceJob(entity, RootServiceJobType.SHRINK_RESOURCE_POOL_UNIT_NUM, operator);
        this.updateStatusByRootServiceJob(entity, RootServiceJobType.ALTER_RESOURCE_TENANT_UNIT_NUM, operator);

        this.updateTenantArbitrationStatus(entity, obTenant);

        // The standby and role sync runs only when ObSdkUtils.versionAfter places the cluster's
        // version after 4.2.0.0.
        if (ObSdkUtils.versionAfter(entity.getObCluster().getObVersion(), "4.2.0.0")) {
            this.updateStandbyTenantInfo(entity, obTenant, operator);
        }

        // Unit info goes through the multi-cluster adapter, and only in multi-cluster mode on
        // versions after 4.0.0.0.
        if (ocpClusterProperty.isMultiClusterModeEnabled() &&
                ObSdkUtils.versionAfter(entity.getObCluster().getObVersion(), "4.0.0.0")) {
            Safety.safeExecute(() -> mcObTenantOperationAdapter.updateUnitInfo(entity));
        }

        this.updateTenantServiceName(entity, obTenant);

        // This runs last, and it catches its own exceptions, so a failure here does not mark the
        // tenant UNAVAILABLE.
        this.updateTenantZoneDeployMode(entity, obTenant);
    }

    /**
     * A null mode from OB is ignored. When the mode differs, the database and the in-memory entity
     * are both updated. Any exception is logged and the update is left for the next sync.
     */
    private void updateTenantZoneDeployMode(ObTenantEntity entity, ObTenant obTenant) {
        try {
            String obVersion = entity.getObCluster().getObVersion();
            ZoneDeployMode newZoneDeployMode = tenantServiceImpl.fetchLatestZoneDeployMode(entity.getId(), obVersion);
            log.debug("query zone_deploy_mode from OB for tenant {}: {}", entity.getName(), newZoneDeployMode);
            if (newZoneDeployMode != null && !newZoneDeployMode.equals(entity.getZoneDeployMode())) {
                log.info("Update tenant {} zone_deploy_mode from {} to {}",
                        entity.getName(), entity.getZoneDeployMode(), newZoneDeployMode);
                tenantDaoManager.updateTenantZoneDeployMode(entity.getId(), newZoneDeployMode);
                // always update entity after call update action
                entity.setZoneDeployMode(newZoneDeployMode);
            }
        } catch (Exception e) {
            log.warn("Failed to update zone_deploy_mode for tenant {}, will skip this time. Error: {}", entity.getName(), e.getMessage());
        }
    }

    /**
     * Has three outcomes. If OB reports no service name, a stored one is cleared. If the name
     * changed, it is written with a freshly analyzed status. If the name is unchanged, the status
     * is analyzed again only when one is already stored. Each write publishes a local
     * UpdateServiceNameEvent and a distributed cache refresh keyed by cluster name. The entity in
     * memory is not updated.
     */
    private void updateTenantServiceName(ObTenantEntity entity, ObTenant obTenant) {
        // ignore if tenant version does not support service name
        if (!TenantValidateUtils.versionSupportServiceName(entity)) {
            return;
        }
        // Tenant version support service name, but can not query now
        if (TenantServiceName.CANNOT_QUERY_SERVICE_NAME.equals(obTenant.getServiceName())) {
            log.info("Cannot query service name from ob before, do not update service name this time.");
            return;
        }
        TenantServiceName serviceName = obTenant.getServiceName();
        // Version support service name, but current query result is null:
        // clear the service name kept in entity
        if (serviceName == null) {
            if (StringUtils.isNotEmpty(entity.getServiceName())) {
                log.info("Tenant service name been delete, old:{}", entity.getServiceName());
                tenantDaoManager.updateServiceName(entity.getId(), null, null);
                applicationEventPublisher.publishEvent(new UpdateServiceNameEvent(entity, null, null));
                distributedEventPublisher.publishEvent(new RefreshClusterCacheEvent(entity.getObCluster().getName()));
            }
        } else if (!StringUtils.equals(serviceName.getServiceName(), entity.getServiceName())) {
            log.info("Tenant service name been changed, old:{}, current:{}", entity.getServiceName(),
                    serviceName.getServiceName());
            ServiceNameStatus status = analyzeTenantServiceNameStatus(entity, serviceName.getServiceName());
            tenantDaoManager.updateServiceName(entity.getId(), serviceName.getServiceName(), status);
            applicationEventPublisher.publishEvent(
                    new UpdateServiceNameEvent(entity, serviceName.getServiceName(), status));
            distributedEventPublisher.publishEvent(new RefreshClusterCacheEvent(entity.getObCluster().getName()));
        } else if (entity.getServiceNameStatus() != null) {
            ServiceNameStatus status = analyzeTenantServiceNameStatus(entity, serviceName.getServiceName());
            if (!status.equals(entity.getServiceNameStatus())) {
                log.info("Update tenant:{} service name from {} to {}", entity.getName(),
                        entity.getServiceNameStatus(), status);
                tenantDaoManager.updateServiceName(entity.getId(), entity.getServiceName(), status);
                applicationEventPublisher
                        .publishEvent(new UpdateServiceNameEvent(entity, entity.getServiceName(), status));
                distributedEventPublisher.publishEvent(new RefreshClusterCacheEvent(entity.getObCluster().getName()));
            }
        }
    }

    /**
     * If the status is not disabled, the multi-cluster adapter analyzes it in multi-cluster mode,
     * and the tenant DAO analyzes it otherwise.
     */
    private ServiceNameStatus analyzeTenantServiceNameStatus(ObTenantEntity entity, final String serviceName) {
        // once disabled, keep it disabled
        if (entity.getServiceNameStatus() != null && entity.getServiceNameStatus().isDisabled()) {
            return ServiceNameStatus.DISABLED;
        }
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            return mcObTenantOperationAdapter.analyzeTenantServiceNameStatus(entity, serviceName);
        }
        return tenantDaoManager.analyzeTenantServiceNameStatus(entity, serviceName);
    }

    /**
     * The entity's stored role must be non-null here, since equals is called on it. On a role
     * change the database, the entity and, in multi-cluster mode, the adapter are updated. A
     * tenant that becomes PRIMARY has its own primary link cleared.
     */
    private void updateStandbyTenantInfo(ObTenantEntity entity, ObTenant obTenant, TenantOperator operator) {
        TenantRole tenantRole = obTenant.getTenantRole();
        if (tenantRole == null) {
            log.info("Tenant name={} 's role in observer is null, this may happen just after the start-up of observer, "
                    + "do nothing.", entity.getName());
            return;
        }
        // update tenant role
        if (!entity.getRole().equals(tenantRole)) {
            tenantDaoManager.updateRole(entity.getId(), tenantRole);
            entity.setRole(tenantRole);
            if (ocpClusterProperty.isMultiClusterModeEnabled()) {
                mcObTenantOperationAdapter.updateTenantRole(entity.getId(), tenantRole);
            }
            // tenant role changed to PRIMARY
            if (TenantRole.PRIMARY.equals(tenantRole)) {
                tenantDaoManager.updatePrimaryTenant(entity.getId(), (ObTenantEntity) null);
                if (ocpClusterProperty.isMultiClusterModeEnabled()) {
                    mcObTenantOperationAdapter.updatePrimaryTenant(entity.getId(), null, null);
                }
            }
        }

        // try to find the primary tenant
        if (TenantRole.STANDBY.equals(tenantRole) && entity.getPrimaryTenant() == null) {
            this.buildPrimaryStandbyRelations(operator, obTenant, entity);
        }
    }

    /**
     * In multi-cluster mode the adapter does all of the work. Otherwise the tenant's log restore
     * source is read, and if a matching primary is found, the primary link is set, the transport
     * mode is set to NETWORK, and a credential is copied. The entity's in-memory primary is not
     * set.
     */
    private void buildPrimaryStandbyRelations(TenantOperator operator, ObTenant obTenant, ObTenantEntity entity) {
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            mcObTenantOperationAdapter.buildPrimaryStandbyRelations(operator, obTenant, entity);
        } else {
            ObLogRestoreSource restoreSource = operator.getLogRestoreSource(obTenant.getTenantId());
            ObTenantEntity primary = tryFindPrimaryFromObLogRestoreSource(restoreSource, obTenant).orElse(null);
            if (primary != null) {
                tenantDaoManager.updatePrimaryTenant(entity.getId(), primary);
                tenantDaoManager.updateLogTransportMode(entity.getId(), LogTransportMode.NETWORK);

                // restoreSource is non-null here, because a primary is only found when the source
                // exists and has type SERVICE.
                createReadOnlyUserCredential(entity, primary, restoreSource.getServiceValue());
            }
        }
    }

    /**
     * Follows the primary chain to its root primary and searches for a credential on the root's
     * cluster and tenant, using the username from the restore source. It then copies the first
     * match's username and password into a new credential for the standby tenant in its own
     * cluster. If no root or no credential is found, nothing is created.
     */
    private void createReadOnlyUserCredential(final ObTenantEntity entity,
                                              final ObTenantEntity primary,
                                              final ObLogRestoreSource.ServiceValue serviceValue) {
        ObTenantEntity rootPrimary = tenantDaoManager.findRootPrimaryTenant(primary.getId()).orElse(null);
        if (rootPrimary == null) {
            log.warn("Root primary tenant of tenant:{} is not found.", entity.getName());
            return;
        }

        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(rootPrimary.getClusterId());
        SearchCredentialParam param = SearchCredentialParam.ob(cluster.getName(), rootPrimary.getName(),
                serviceValue.getUsername());
        List<Credential> credentials = credentialService.listCredentials(param);
        if (CollectionUtils.isNotEmpty(credentials)) {
            Credential credential = credentials.get(0);
            ObJdbcSecret secret = credential.getObJdbcSecret();
            log.info("Begin to create ob credential for tenant:{}, username:{}",
                    entity.getName(), secret.getUsername());
            CreateCredentialParam request = new CreateCredentialParam();
            ObClusterEntity obCluster = entity.getObCluster();
            request.setTargetType(AccessTargetType.OB);
            request.setValidate(false);
            request.setObJdbcCredentialProperty(ObJdbcCredentialProperty.builder()
                    .clusterId(obCluster.getId())
                    .clusterName(obCluster.getName())
                    .tenantName(entity.getName())
                    .username(secret.getUsername())
                    .password(secret.getPassword())
                    .build());
            credentialService.createOrReplaceCredential(request);
            log.info("Success to create ob credential for tenant:{}, username:{}",
                    entity.getName(), secret.getUsername());
        }
    }

    /**
     * Resolves the primary tenant through a series of checks, and any failed check returns empty.
     * The source must be non-null and of type SERVICE, with at least one access point. The access
     * point's IP must belong to a server in the meta database, whose cluster's OB cluster id must
     * match the source. The tenant found by that cluster and the source's OB tenant id must also
     * carry the source's tenant name. For example, an IP on a server of OB cluster 100 with a
     * source naming cluster 200 gives empty.
     */
    private Optional<ObTenantEntity> tryFindPrimaryFromObLogRestoreSource(ObLogRestoreSource restoreSource,
                                                                          ObTenant obTenant) {
        if (restoreSource == null) {
            log.warn("Input param ObLogRestoreSource is null, can't find primary tenant.");
            return Optional.empty();
        }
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

        // get primary tenant info by the IP address in AccessPoint
        String svrIp = accessPoints.get(0).getSvrIp();
        ObServerEntity obServer = clusterDaoManager.findServerByIp(svrIp).orElse(null);
        if (obServer == null) {
            // not a problem, just log it
            log.warn("The standby tenant access points server not in ocp meta, tenant info:{}", obTenant);
            return Optional.empty();
        }

        ObClusterEntity cluster = obServer.getCluster();
        Long obClusterId = restoreSource.getServiceValue().getClusterId();
        if (!cluster.getObClusterId().equals(obClusterId)) {
            log.warn("The IP {} has undergone a change in its cluster", svrIp);
            return Optional.empty();
        }

        ObTenantEntity primary = tenantDaoManager
                .getTenant(cluster.getId(), serviceValue.getTenantId()).orElse(null);
        if (primary == null) {
            log.info("The standby tenant's primary is not in ocp, tenant name:{}", serviceValue.getTenantName());
            return Optional.empty();
        }

        if (!primary.getName().equals(serviceValue.getTenantName())) {
            log.info("The standby tenant info not match, ob tenant name:{}, tenant entity name:{}",
                    serviceValue.getTenantName(), primary.getName());
            return Optional.empty();
        }

        return Optional.of(primary);
    }

    /**
     * Writes the arbitration status only when OB reports one and it differs from the stored value
     * or nothing is stored. A null from OB never clears the stored value.
     */
    private void updateTenantArbitrationStatus(ObTenantEntity entity, ObTenant obTenant) {
        if (obTenant.getArbitrationServiceStatus() != null) {
            TenantArbitrationStatus status = entity.getArbitrationStatus();
            if (status == null || !status.equals(obTenant.getArbitrationServiceStatus())) {
                tenantDaoManager.updateArbitrationStatus(entity.getId(), obTenant.getArbitrationServiceStatus());
            }
        }
    }

    /**
     * A null job leaves the status alone. A finished job sets NORMAL, and an unfinished job sets
     * MODIFYING. Both happen only when the loaded status differs, and only the move to MODIFYING
     * publishes a transition event, which carries the job as an observation.
     */
    private void updateStatusByRootServiceJob(ObTenantEntity entity, RootServiceJobType type,
                                              TenantOperator operator) {
        TenantJobProgress job = operator.getJobProgress(entity.getObTenantId(), type);
        if (job == null) {
            return;
        }
        TenantStatus currentStatus = entity.getStatus();
        if (job.finished()) {
            if (currentStatus != TenantStatus.NORMAL) {
                TenantSyncStatus.UpdateTenantStatusByJob.log(entity.getId(), job, currentStatus, TenantStatus.NORMAL);
                tenantDaoManager.updateStatus(entity.getId(), TenantStatus.NORMAL);
            }
        } else {
            if (currentStatus != TenantStatus.MODIFYING) {
                TenantSyncStatus.UpdateTenantStatusByJob
                        .log(entity.getId(), job, currentStatus, TenantStatus.MODIFYING);
                tenantDaoManager.updateStatus(entity.getId(), TenantStatus.MODIFYING);
                applicationEventPublisher.publishEvent(
                        TenantStatusTransitionEvent.builder()
                                .tenantId(entity.getId())
                                .fromStatus(currentStatus)
                                .toStatus(TenantStatus.MODIFYING)
                                .observation(ObObservation.tenant().jobInProgress(job))
                                .build());
            }
        }
    }

    /**
     * Compares each property with the stored value and writes only the ones that differ. Null lock
     * or read-only flags from OB are skipped.
     */
    private void updateTenantProperties(ObTenantEntity entity, ObTenant obTenant) {
        if (obTenant.isLocked() != null && !Objects.equals(entity.getLocked(), obTenant.isLocked())) {
            tenantDaoManager.updateLockStatus(entity.getId(), obTenant.isLocked());
        }
        // if tenant is standby, set tenant status to readonly
        if (TenantRole.STANDBY.equals(entity.getRole())) {
        if (!Objects.equals(entity.getReadonly(), true)) {
                tenantDaoManager.updateReadonlyStatus(entity.getId(), true);
            }
        } else if (obTenant.isReadonly() != null && !Objects.equals(entity.getReadonly(), obTenant.isReadonly())) {
            tenantDaoManager.updateReadonlyStatus(entity.getId(), obTenant.isReadonly());
        }
        if (!StringUtils.equals(entity.getPrimaryZone(), obTenant.getPrimaryZone())) {
            tenantDaoManager.updatePrimaryZone(entity.getId(), obTenant.getPrimaryZone());
        }
        // Zones are taken from the locality and joined with ';', so zones [z1, z2] become z1;z2,
        // which is compared with the stored string.
        List<String> zoneList = LocalityUtils.getZoneList(obTenant.getLocality());
        String zoneListStr = String.join(";", zoneList);
        if (!StringUtils.equals(entity.getZoneListStr(), zoneListStr)) {
            tenantDaoManager.updateZoneList(entity.getId(), zoneListStr);
        }
        if (!StringUtils.equals(entity.getLocality(), obTenant.getLocality())) {
            tenantDaoManager.updateLocality(entity.getId(), obTenant.getLocality());
        }

        // sync returned successfully, so an unavailable tenant is marked normal again
        if (entity.getStatus() == TenantStatus.UNAVAILABLE) {
            TenantSyncStatus.UpdateTenantStatus.log(entity.getId(), entity.getStatus(), TenantStatus.NORMAL);
            tenantDaoManager.updateStatus(entity.getId(), TenantStatus.NORMAL);
        }

        // restoring tenant whose OB status is no longer restore is marked normal
        if (entity.getStatus() == TenantStatus.RESTORING && !ObTenantInnerStatus.isRestore(obTenant.getStatus())) {
            TenantSyncStatus.UpdateTenantStatus.log(entity.getId(), entity.getStatus(), TenantStatus.NORMAL);
            tenantDaoManager.updateStatus(entity.getId(), TenantStatus.NORMAL);
        }
    }

    private ObTenantEntity buildEntity(ObTenant obTenant, ObClusterEntity clusterEntity) {
        ObTenantEntity entity = new ObTenantEntity();
        entity.setCreator("system");
        entity.setName(obTenant.getTenantName());
        entity.setObTenantId(obTenant.getTenantId());
        // A null mode defaults to "MYSQL". Any other string goes to TenantMode.valueOf, which
        // throws for names it does not know, and syncNewTenant then logs the failure.
        entity.setMode(TenantMode.valueOf(obTenant.getTenantMode() == null ? "MYSQL" : obTenant.getTenantMode()));
        entity.setObCluster(clusterEntity);
        entity.setStatus(ObTenantInnerStatus.isRestore(obTenant.getStatus())
                ? TenantStatus.RESTORING : TenantStatus.NORMAL);
        entity.setLocked(obTenant.isLocked());
        entity.setPrimaryZone(obTenant.getPrimaryZone());
        entity.setZoneList(LocalityUtils.getZoneList(obTenant.getLocality()));
        entity.setLocality(obTenant.getLocality());
        if (obTenant.getArbitrationServiceStatus() != null) {
            entity.setArbitrationStatus(obTenant.getArbitrationServiceStatus());
        }
        if (ObSdkUtils.versionAfter(entity.getObCluster().getObVersion(), "4.2.0.0")) {
            if (obTenant.getTenantRole() != null) {
                entity.setRole(obTenant.getTenantRole());
            }
        }
        if (TenantRole.STANDBY.equals(entity.getRole())) {
            // if tenant is standby, always set readonly as true
            entity.setReadonly(true);
        } else {
            entity.setReadonly(obTenant.isReadonly());
        }
        return entity;
    }

}
