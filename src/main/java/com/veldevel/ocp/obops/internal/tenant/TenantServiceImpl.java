/*
 * Serves tenant views and a few tenant settings by joining rows from the metadata store with live
 * data read from the OB clusters. Listing runs in this order: permission filtering, a paged query
 * through TenantDaoManager, mapping each entity to a Tenant, and then attaching tags, license
 * options and restore-data mode. Detail views start from getTenantInfo and add extra data on top
 * of it, such as connection strings, resource limits and zone deploy mode. In multi-cluster mode,
 * tenants owned by other OCP clusters are merged in through the multi-cluster operation manager,
 * and restore-data mode for them is read through the multi-cluster operator factory. Most live OB
 * reads are best effort: a failure is logged and the partial view is returned.
 */
package com.veldevel.ocp.obops.internal.tenant;

import com.veldevel.ocp.ai.ScenarioAnalyzer;
import com.veldevel.ocp.binlog.BinlogClusterMetadbHelper;
import com.veldevel.ocp.binlog.BinlogLinkService;
import com.veldevel.ocp.binlog.model.TenantBinlogService;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.common.time.OffsetDateTimeConverter;
import com.veldevel.ocp.compute.host.RegionService;
import com.veldevel.ocp.core.common.OcpClusterView;
import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.constant.ob.cluster.ClusterMode;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.constant.ob.tenant.ZoneDeployMode;
import com.veldevel.ocp.core.constant.obproxy.ObproxyWorkMode;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.operation.McObTenantOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObTenant;
import com.veldevel.ocp.core.mc.operation.model.McTenantKey;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObLicenseInfoEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantOverview;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObLicenseRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.tag.TagResourceAction;
import com.veldevel.ocp.core.metadb.repo.tag.TagResourceType;
import com.veldevel.ocp.core.model.host.Region;
import com.veldevel.ocp.core.model.obproxy.ObproxyAddressAndPortWrapper;
import com.veldevel.ocp.core.operation.status.model.StatusAnalysis;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.security.util.ResourceFilterHelper;
import com.veldevel.ocp.core.tag.TagHelper;
import com.veldevel.ocp.core.tag.TagService;
import com.veldevel.ocp.core.tag.model.Tag;
import com.veldevel.ocp.core.tag.model.TagResourceMapping;
import com.veldevel.ocp.core.tag.param.ResourceTagRequest;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.ha.mc.McObClusterOperatorFactory;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterService;
import com.veldevel.ocp.obops.cluster.McObTenantOperationAdapter;
import com.veldevel.ocp.obops.cluster.helper.ClusterOperationUtils;
import com.veldevel.ocp.obops.cluster.helper.ClusterValidateUtils;
import com.veldevel.ocp.obops.cluster.util.TenantMapper;
import com.veldevel.ocp.obops.common.model.Charset;
import com.veldevel.ocp.obops.common.model.ClusterPerformanceConfig;
import com.veldevel.ocp.obops.common.model.TenantMinTableScn;
import com.veldevel.ocp.obops.common.model.Zone;
import com.veldevel.ocp.obops.common.param.QueryTenantParam;
import com.veldevel.ocp.obops.internal.cluster.ClusterCharsetServiceImpl;
import com.veldevel.ocp.obops.internal.cluster.ClusterParameterInfoService;
import com.veldevel.ocp.obops.internal.database.DbPrivilegeChecker;
import com.veldevel.ocp.obops.internal.diag.ObOperationTaskFinder;
import com.veldevel.ocp.obops.internal.diag.ObStatusAnalyzeService;
import com.veldevel.ocp.obops.internal.tenant.component.TenantBackupHelper;
import com.veldevel.ocp.obops.parameter.model.ObParameterValue;
import com.veldevel.ocp.obops.tenant.DeadLockService;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.TenantDataDiskQuotaService;
import com.veldevel.ocp.obops.tenant.TenantOperatorHelper;
import com.veldevel.ocp.obops.tenant.TenantResourceCacheService;
import com.veldevel.ocp.obops.tenant.TenantService;
import com.veldevel.ocp.obops.tenant.model.BackupConfig;
import com.veldevel.ocp.obops.tenant.model.BasicTenant;
import com.veldevel.ocp.obops.tenant.model.LogBackupInfo;
import com.veldevel.ocp.obops.tenant.model.ObproxyAndConnectionString;
import com.veldevel.ocp.obops.tenant.model.ResourcePool;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.obops.tenant.model.TenantInfo;
import com.veldevel.ocp.obops.tenant.model.TenantNodesInfo;
import com.veldevel.ocp.obops.tenant.model.TenantResource;
import com.veldevel.ocp.obops.tenant.model.TenantServiceNameInfo;
import com.veldevel.ocp.obops.tenant.model.TenantStatusPromptPayload;
import com.veldevel.ocp.obops.tenant.model.TenantZone;
import com.veldevel.ocp.obops.tenant.model.Unit;
import com.veldevel.ocp.obops.tenant.model.ZoneTenantResourceLimitInfo;
import com.veldevel.ocp.obops.tenant.param.ObTenantStatusAnalyzeParam;
import com.veldevel.ocp.obops.tenant.param.WithRemoteTenant;
import com.veldevel.ocp.obops.util.TenantUtils;
import com.veldevel.ocp.obproxyops.McObProxyAdapter;
import com.veldevel.ocp.obproxyops.lb.ObproxyLbService;
import com.veldevel.ocp.obsdk.accessor.ObAccessor;
import com.veldevel.ocp.obsdk.accessor.variable.model.ObTenantVariable;
import com.veldevel.ocp.obsdk.enums.TenantResourceType;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.obsdk.operator.arbitration.model.ObLogStream;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObCollation;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObTenantMinTableScn;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObTenantParameter;
import com.veldevel.ocp.obsdk.operator.parameter.model.SetObParameter;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.obsdk.operator.tenant.model.RestoreDataMode;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantArbitrationStatus;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantResourceLimit;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.common.DistributedLock;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import com.veldevel.ocp.service.obproxy.ObproxyDaoManager;
import com.veldevel.ocp.service.task.util.Beans;

import jakarta.annotation.Resource;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import reactor.core.publisher.Flux;

@Slf4j
@Service
public class TenantServiceImpl implements TenantService {

    /**
     * Converts epoch microseconds into OffsetDateTime values in the JVM default zone, which is
     * used for minimum table SCN times.
     */
    private final OffsetDateTimeConverter offsetDateTimeConverter =
        new OffsetDateTimeConverter(ZoneId.systemDefault());

    /**
     * The placeholders are filled in this order: client binary, host, port, user and tenant
     * suffix. For example, mysql, host1, 2883, root and t1#c1 give "mysql -hhost1 -P2883
     * -uroot@t1#c1 -p".
     */
    private static final String CONNECTION_STRING_TEMPLATE = "%s -h%s -P%d -u%s@%s -p";
    /**
     * Like the plain template, except the tenant suffix is replaced by "SERVICE:" and the service
     * name, so the proxy routes by service name instead of by tenant and cluster.
     */
    private static final String CONNECTION_STRING_WITH_SERVICE_NAME_TEMPLATE = "%s -h%s -P%d -u%s@SERVICE:%s -p";
    private static final String CONNECTION_URL_TEMPLATE = "jdbc:%s://%s:%d/%s";
    /**
     * Cluster parameter read by attachPerfParameters to set the SQL audit flag on TenantInfo.
     */
    private static final String ENABLE_SQL_AUDIT = "ob_enable_sql_audit";
    /**
     * Compared, ignoring case, against the trimmed OCP auth property in listTenantWithSys to
     * decide whether the sys tenant is added to the visible ids.
     */
    private static final String APSARA_STACK = "ApsaraStack";
    /**
     * Tenant variable that dateTimeToScn uses as the time zone in which OB reads a datetime
     * string.
     */
    private static final String TENANT_SYSTEM_TIME_ZONE = "system_time_zone";

    @Resource
    private UserObOperatorFactory userObOperatorFactory;

    @Resource
    private SystemObOperatorFactory systemObOperatorFactory;

    /**
     * Optional bean, so it may be null. attachRestoreDataModeForRemote checks for null before
     * using it to reach clusters by name.
     */
    @Autowired(required = false)
    private McObClusterOperatorFactory mcObClusterOperatorFactory;

    @Resource
    private ResourcePoolServiceImpl resourcePoolService;

    @Resource
    private TenantDaoManager tenantDaoManager;

    @Resource
    private TenantDataDiskQuotaService tenantDataDiskQuotaService;

    @Resource
    private ClusterDaoManager clusterDaoManager;

    @Resource
    private TenantWhitelistServiceImpl tenantWhitelistService;

    @Resource
    private ClusterCharsetServiceImpl clusterCharsetService;

    @Resource
    private ClusterService clusterService;

    @Resource
    private ObproxyDaoManager obproxyDaoManager;

    @Resource
    private PropertyManager propertyManager;

    @Resource
    private DbPrivilegeChecker dbPrivilegeChecker;

    @Resource
    private OcpClusterProperty ocpClusterProperty;

    @Resource
    private McObTenantOperationAdapter mcObTenantOperationAdapter;

    @Autowired
    private ObproxyLbService obproxyLbService;

    @Autowired
    private ObOperationTaskFinder obOperationTaskFinder;

    @Autowired
    private ObStatusAnalyzeService obStatusAnalyzeService;

    @Autowired
    private TagService tagService;

    @Autowired
    private ClusterParameterInfoService clusterParameterInfoService;

    @Autowired
    private DeadLockService deadLockService;

    @Autowired
    private BinlogLinkService binlogLinkService;

    @Autowired
    private BinlogClusterMetadbHelper binlogClusterMetadbHelper;

    @Autowired
    private TenantOperatorHelper tenantOperatorHelper;

    @Autowired
    private ResourceFilterHelper resourceFilterHelper;

    @Autowired
    private RegionService regionService;

    @Autowired
    private ObLicenseRepository obLicenseRepository;

    @Autowired
    private ScenarioAnalyzer scenarioAnalyzer;

    @Autowired
    private McObProxyAdapter mcObProxyAdapter;

    @Autowired
    ObAccessorFactory obAccessorFactory;

    @Autowired
    private TenantResourceCacheService tenantResourceCacheService;

    /**
     * Six fractional-second digits keep microsecond precision in the string sent to OB for SCN
     * conversion.
     */
    private static final DateTimeFormatter SCN_TO_DATETIME_FORMATTER =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS");

    /**
     * Without a cluster id, the visible ids come from every tenant; with one, they come from that
     * cluster's tenants. If the caller also passed tenant ids, the two sets are intersected, and
     * the result is written back into queryParam, so the caller's parameter object is changed.
     */
    public Page<Tenant> listTenant(QueryTenantParam queryParam, Pageable pageable) {
        // getAuthIds returns a new HashSet, so the retainAll below can change it without touching
        // any shared collection.
        Set<Long> allTenantIds = getAuthIds(queryParam.getClusterId());
        // Stops early when no tenant is readable. An empty id set passed to the DAO query might
        // otherwise be read as "no filter".
        if (CollectionUtils.isEmpty(allTenantIds)) {
            return new PageImpl<>(Collections.emptyList(), pageable, 0);
        }
        if (CollectionUtils.isNotEmpty(queryParam.getTenantIdSet())) {
            allTenantIds.retainAll(queryParam.getTenantIdSet());
        }
        queryParam.setTenantIdSet(allTenantIds);
        // The DAO pages by id set and filters. Each entity is then mapped to a Tenant so that the
        // attach steps can change the page content in place.
        Page<Tenant> tenants = tenantDaoManager.queryTenant(queryParam, pageable).map(this::mapToTenant);
        attachTags(tenants.getContent());
        // Local tenants are stamped with the current OCP cluster view before remote tenants are
        // merged. groupTenants later relies on that stamp to send the restore-mode lookup for
        // local tenants to this OCP's own clusters.
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            attachLocalTenantOcpClusterInfo(tenants.getContent());
            // May replace the page with an unpaged one holding local plus remote tenants, so the
            // steps that follow run over the merged list.
            tenants = attachRemoteTenants(tenants, queryParam.getWithRemote());
        }
        attachOptionsByStandaloneCluster(tenants.getContent());
        attachRestoreDataMode(tenants.getContent());
        return tenants;
    }

    /**
     * 根据集群模式查询租户options
     */
    public void attachOptionsByStandaloneCluster(List<Tenant> tenantList) {
        // Reads license rows for every cluster in the list at once, instead of once per tenant.
        Set<Long> clusterIds = tenantList.stream().map(Tenant::getClusterId).collect(Collectors.toSet());
        List<ObLicenseInfoEntity> allLicenseInfos = obLicenseRepository.findAllByClusterIdIn(clusterIds);
        // No license rows means no options to attach, and the tenants keep whatever options they
        // had.
        if (CollectionUtils.isEmpty(allLicenseInfos)) {
            return;
        }
        // Keeps the license row with the latest import time for each cluster. For example, rows
        // imported at t1 and t2 > t1 for cluster 7 leave only the t2 row for cluster 7.
        Map<Long, ObLicenseInfoEntity> latestLicenseInfoByClusterId = allLicenseInfos.stream().collect(Collectors.toMap(
            ObLicenseInfoEntity::getClusterId,
            Function.identity(),
            BinaryOperator.maxBy(Comparator.comparing(ObLicenseInfoEntity::getImportTime))
        ));
        List<ObClusterEntity> obClusterEntities = clusterDaoManager.listObClusterByIdIn(clusterIds);
        Map<Long, ObClusterEntity> clusterMap = obClusterEntities.stream().collect(Collectors.toMap(
            ObClusterEntity::getId, Function.identity()));

        for (Tenant tenant : tenantList) {
            ObClusterEntity clusterEntity = clusterMap.get(tenant.getClusterId());
            if (clusterEntity == null) {
                continue;
            }
            // Only tenants of standalone-mode clusters get license options. Tenants in other
            // cluster modes, and tenants whose cluster row is missing, are left unchanged.
            if (ClusterMode.STANDALONE.equals(clusterEntity.getClusterMode())) {
                ObLicenseInfoEntity obLicenseInfoEntity = latestLicenseInfoByClusterId.get(
                    tenant.getClusterId());
                if (obLicenseInfoEntity != null) {
                    tenant.setOptions(obLicenseInfoEntity.getOptions());
                }
            }
        }
    }

    private void attachLocalTenantOcpClusterInfo(List<Tenant> tenants) {
        // One view object, built from the current OCP cluster, is shared by all the given tenants.
        OcpClusterView ocpClusterView = OcpClusterView.of(Beans.ocpClusterManager().getCurrentOcpCluster());

        tenants.forEach(tenant -> tenant.setOcpClusterView(ocpClusterView));
    }

    /**
     * Builds on listTenant, then adds the operating task and status analysis to each tenant in the
     * page. It finishes by attaching primary/standby relation info; the false flag passed here
     * differs from the true passed in getTenantSummary.
     */
    public Page<Tenant> listTenantView(QueryTenantParam queryParam, Pageable pageable) {
        Page<Tenant> tenants = listTenant(queryParam, pageable)
            .map(this::attachOperatingTask)
            .map(this::attachStatusAnalysis);
        tenantOperatorHelper.attachPrimaryStandbyTenantInfo(tenants.getContent(), false);
        return tenants;
    }

    private void attachTag(Tenant tenant) {
        attachTags(Arrays.asList(tenant));
    }

    /**
     * Fetches the tag mappings for all given tenants in one query. When there are no mappings, the
     * tags on every tenant are left as they were.
     */
    private void attachTags(List<Tenant> tenants) {
        List<Long> tenantIds = tenants.stream().map(Tenant::getId).collect(Collectors.toList());
        List<TagResourceMapping> mappingList = tagService.findTagMappingByResourceIdAndType(tenantIds,
            TagResourceType.OB_TENANT);
        if (CollectionUtils.isEmpty(mappingList)) {
            return;
        }
        Map<Long, List<Tag>> resourceId2TagsMap = TagHelper.getResourceId2TagsMap(mappingList);
        for (Tenant tenant : tenants) {
            List<Tag> tags = resourceId2TagsMap.get(tenant.getId());
            // A tenant with no mapping gets null tags, not an empty list.
            tenant.setTags(tags);
        }
    }

    /**
     * NONE or null returns the local page unchanged. ALL and RELATED return an unpaged page whose
     * total is the size of the merged list, so the original paging metadata is lost.
     */
    private Page<Tenant> attachRemoteTenants(Page<Tenant> localTenants, WithRemoteTenant withRemote) {
        if (withRemote == null || WithRemoteTenant.NONE.equals(withRemote)) {
            return localTenants;
        }

        // Copies the page content into a list that can grow, because remote tenants are appended
        // to it.
        List<Tenant> modifiedList = Lists.newArrayList(localTenants.getContent().listIterator());

        Long currentOcpId = Beans.ocpClusterManager().getCurrentOcpClusterId();
        McObTenantOperationManager mcObTenantOperationManager = OcpMultiClusterOperationManagers.getLeaderMcObTenantOperationManager();
        if (WithRemoteTenant.ALL.equals(withRemote)) {
            // 所有的多机房租户，除已经在localTenantList中的租户
            List<McObTenant> remoteTenants = mcObTenantOperationManager.listAllMcObTenants().stream()
                .filter(mcObTenant -> !Objects.equals(mcObTenant.getOcpClusterId(), currentOcpId))
                .collect(Collectors.toList());
            modifiedList.addAll(mcObTenantOperationAdapter.batchMapToTenant(remoteTenants));
        } else if (WithRemoteTenant.RELATED.equals(withRemote)) {
            // 和本地租户有备主关系的多机房租户，比如：主库在本机房，但备库在远端机房；或者备库在本机房，但主库在远端机房
            List<McObTenant> mcTenants = mcObTenantOperationManager.listAllMcObTenants();
            List<McObTenant> localObTenants = mcTenants.stream().filter(mcObTenant -> Objects.equals(mcObTenant.getOcpClusterId(), currentOcpId))
                    .collect(Collectors.toList());
            List<McObTenant> remoteObTenants = mcTenants.stream().filter(mcObTenant -> !Objects.equals(mcObTenant.getOcpClusterId(), currentOcpId))
                    .collect(Collectors.toList());
            // Only the ids on the current page count as "local" when matching remote standbys. A
            // local primary on another page does not bring its remote standbys in.
            Set<Long> localTenantIdSet = localTenants.stream().map(Tenant::getId).collect(Collectors.toSet());

            // 找到远端机房租户中与本地机房租户是备主关系的备租户
            List<McObTenant> remoteRelatedTenants = remoteObTenants.stream()
                    .filter(mcObTenant -> mcObTenant.getPrimaryTenantId() != null)
                    .filter(mcObTenant -> localTenantIdSet.contains(mcObTenant.getPrimaryTenantId()))
                    .filter(mcObTenant -> Objects.equals(mcObTenant.getPrimaryTenantOcpClusterId(), currentOcpId))
                    .collect(Collectors.toList());

            // 找到本地机房租户中与远端机房租户是备主关系的备租户
            Map<McTenantKey, McObTenant> mcTenantKey2McTenantMap = new HashMap<>();
            // Looks at each local multi-cluster tenant whose primary lives in another OCP cluster.
            // Each such primary is fetched once and keyed by (OCP cluster id, tenant id), so
            // duplicate references collapse to one map entry.
            for (McObTenant localObTenant : localObTenants) {
                if (localObTenant.getPrimaryTenantId() != null && !Objects.equals(localObTenant.getPrimaryTenantOcpClusterId(), currentOcpId)) {
                    Long primaryTenantOcpClusterId = localObTenant.getPrimaryTenantOcpClusterId();
                    Long primaryTenantId = localObTenant.getPrimaryTenantId();
                    McObTenant mcPrimaryObTenant = mcObTenantOperationManager.getMcObTenant(primaryTenantOcpClusterId,
                            primaryTenantId);
                    mcTenantKey2McTenantMap.put(new McTenantKey(primaryTenantOcpClusterId, primaryTenantId), mcPrimaryObTenant);
                }
            }
            List<McObTenant> remoteRelatedPrimaryTenants;
            if (mcTenantKey2McTenantMap.isEmpty()) {
                remoteRelatedPrimaryTenants = Collections.emptyList();
            } else {
                // Keeps only primaries that also appear in the remote tenant list, but uses the
                // object fetched into the map rather than the list entry.
                remoteRelatedPrimaryTenants = remoteObTenants.stream()
                        .filter(mcObTenant -> mcTenantKey2McTenantMap.containsKey(
                                new McTenantKey(mcObTenant.getOcpClusterId(), mcObTenant.getTenantId())))
                        .map(mcObTenant -> mcTenantKey2McTenantMap.get(new McTenantKey(mcObTenant.getOcpClusterId(), mcObTenant.getTenantId())))
                        .collect(Collectors.toList());
            }
            // Standbys and primaries are merged before mapping, so one batchMapToTenant call
            // converts all the related remote tenants.
            remoteRelatedTenants.addAll(remoteRelatedPrimaryTenants);
            modifiedList.addAll(mcObTenantOperationAdapter.batchMapToTenant(remoteRelatedTenants));
        }
        return new PageImpl<>(modifiedList, Pageable.unpaged(), CollectionUtils.size(modifiedList));
    }

    @Override
    public List<Tenant> listAllTenant() {
        // Lists every tenant in the metadata store with no permission filter.
        // listAllTenantWithAuth applies the filter on top of this.
        return tenantDaoManager.listAllTenant().stream().map(this::mapToTenant).collect(Collectors.toList());
    }

    @Override
    @Transactional
    public List<Tenant> listAllTenantWithAuth() {
        // Keeps only the tenants the current user may read under the "TENANT:READ" permission,
        // matching by tenant id.
        return resourceFilterHelper.getAccessibleResources("TENANT:READ", listAllTenant(), Tenant::getId);
    }

    @Override
    public List<Tenant> listStandbyTenant(Long primaryTenantId) {
        // Maps the standby tenants recorded for the given primary tenant id in the metadata store.
        return tenantDaoManager.listStandbyTenants(primaryTenantId).stream().map(this::mapToTenant).collect(Collectors.toList());
    }

    public List<Tenant> listTenantByClusterId(Long clusterId) {
        return tenantDaoManager.listTenant(clusterId)
                .stream()
                .map(this::mapToTenant)
                .collect(Collectors.toList());
    }

    /**
     * Uses the same permission flow as listTenant, with one difference: when the auth property
     * matches the constant, the cluster's sys tenant id is added even if the permission filter
     * left it out. Unlike listTenant, it adds no tags, remote tenants or restore modes.
     */
    @Deprecated
    public Page<Tenant> listTenantWithSys(QueryTenantParam queryParam, Pageable pageable) {
        long clusterId = queryParam.getClusterId();
        Set<Long> allTenantIds = getAuthIds(clusterId);
        if (APSARA_STACK.equalsIgnoreCase(propertyManager.getOcpAuth().trim())) {
            allTenantIds.add(tenantDaoManager.getSysTenant(clusterId).getId());
        }
        if (CollectionUtils.isEmpty(allTenantIds)) {
            return new PageImpl<>(Collections.emptyList(), pageable, 0);
        }
        queryParam.setTenantIdSet(allTenantIds);

        return tenantDaoManager.queryTenant(queryParam, pageable).map(this::mapToTenant);
    }

    public List<Charset> listCharsets(Long tenantId) {
        ObTenantEntity entity = tenantDaoManager.nullSafeGetTenant(tenantId);
        // Charsets depend on both the cluster and the tenant mode, so both come from the tenant
        // entity.
        return clusterCharsetService.listCharsets(entity.getObCluster().getId(), entity.getMode());
    }

    public List<Zone> listObClusterZones(Long tenantId) {
        ObTenantEntity entity = tenantDaoManager.nullSafeGetTenant(tenantId);
        return clusterService.listZone(entity.getObCluster().getId());
    }

    /**
     * The metadata fields are filled first and always returned. Everything inside the try reads
     * live data from OB and the resource services, and any exception there is logged while the
     * tenant info is returned with only the fields set so far.
     */
    @Override
    public TenantInfo getTenantInfo(Long tenantId) {
        ObTenantEntity entity = tenantDaoManager.nullSafeGetTenant(tenantId);
        Long clusterId = entity.getObCluster().getId();

        Tenant tenant = mapToTenant(entity);
        attachTag(tenant);
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            attachLocalTenantOcpClusterInfo(Collections.singletonList(tenant));
        }
        TenantInfo tenantInfo = mapToTenantInfo(tenant);

        try {
            ObOperator operator = systemObOperatorFactory.createObOperator(clusterId);
            List<ResourcePool> poolList = resourcePoolService.listResourcePool(tenantId);
            List<Unit> unitList = resourcePoolService.listUnit(tenantId);
            // Caches the freshly read resource pools and units under the tenant id, so other
            // callers can use them without querying again.
            tenantResourceCacheService.put(tenantId, TenantResource.builder().tenantId(tenantId)
                    .obTenantId(entity.getObTenantId()).tenantName(entity.getName())
                    .resourcePoolList(poolList).unitList(unitList).build());
            // Builds the per-zone view from the stored zone list and locality, the pools and units
            // read above, and the data-disk quota for each zone.
            List<TenantZone> zones = TenantUtils.buildTenantZoneList(entity.getZoneList(), entity.getLocality(),
                    poolList,
                    unitList,
                    tenantDataDiskQuotaService.listQuotaByZone(tenantId));
            tenantInfo.setZones(zones);

            ObTenant obTenant = operator.tenant().getTenant(entity.getObTenantId());
            attachPrimaryZone(tenantInfo, obTenant);
            attachCharset(tenantInfo, obTenant);
            attachRestoreDataMode(tenantInfo, obTenant);

            Optional<String> whitelist = tenantWhitelistService.getWhitelist(entity.getId());
            attachWhitelist(tenantInfo, whitelist);

            // The Oracle privilege-management flag is only computed for Oracle-mode tenants. For
            // MySQL tenants it keeps its default.
            if (tenantInfo.getMode() == TenantMode.ORACLE) {
                boolean oraclePrivilegeManagementSupported = dbPrivilegeChecker.isOraclePrivilegeManagementSupported(
                        entity);
                tenantInfo.setOraclePrivilegeManagementSupported(oraclePrivilegeManagementSupported);
            }

            // Arbitration service id and degraded log streams are only looked up when arbitration
            // is enabled on the tenant.
            if (TenantArbitrationStatus.ENABLED.equals(tenantInfo.getArbitrationStatus())) {
                // 若启动了仲裁功能，设置仲裁服务ID
                if (entity.getObCluster().getArbitrationService() != null) {
                    tenantInfo.setArbitrationServiceId(entity.getObCluster().getArbitrationService().getId());
                }

                attachTenantDegradedLogStream(operator, tenantInfo);
            }

            attachPerfParameters(tenantInfo);
            attachDeadlockDetectorStatus(tenantInfo);

            // The backup helper is fetched from the context at call time instead of being injected
            // as a field.
            TenantBackupHelper tenantBackupHelper = BeanUtils.getBean(TenantBackupHelper.class);
            Optional<BackupConfig> logBackupConfig = tenantBackupHelper.getLogBackupConfig(entity.getId());
            logBackupConfig.ifPresent(backupConfig -> {
                tenantInfo.setLogBackupInfo(LogBackupInfo.fromBackupConfig(logBackupConfig.get()));
            });
            // Sets the running-log-backup flag from whether OB reports a log backup task in
            // progress for this tenant.
            tenantInfo.getLogBackupInfo().setRunningLogBackup(operator.tenant().getDoingLogBackupTask(entity.getObTenantId()).isPresent());
            tenantInfo.setProtectionMode(obTenant.getProtectionMode());
            tenantInfo.setProtectionLevel(obTenant.getProtectionLevel());
        } catch (Exception ex) {
            log.warn("Can not get tenant extra info from ob. exception:", ex);
        }
        return tenantInfo;
    }

    /**
     * Does nothing when either the tenant or the OB tenant is missing.
     */
    private void attachRestoreDataMode(Tenant tenantInfo, ObTenant obTenant) {
        if (tenantInfo == null || obTenant == null) {
            return;
        }
        tenantInfo.setRestoreDataMode(obTenant.getRestoreDataMode());
    }

    /**
     * Looks each tenant up by its OB tenant id. A tenant missing from the map gets null, while an
     * empty map leaves every tenant unchanged.
     */
    public void attachRestoreDataMode(List<Tenant> tenants, Map<Long, RestoreDataMode> restoreDataModeMap) {
        if (CollectionUtils.isEmpty(tenants) || MapUtils.isEmpty(restoreDataModeMap)) {
            return;
        }
        for (Tenant tenant : tenants) {
            tenant.setRestoreDataMode(restoreDataModeMap.get(tenant.getObTenantId()));
        }
    }

    /**
     * Splits the tenants into those owned by this OCP cluster and those owned by others, because
     * the two groups reach OB through different operator factories.
     */
    public void attachRestoreDataMode(List<Tenant> tenants) {
        Pair<List<Tenant>, List<Tenant>> tenantPair = groupTenants(tenants);
        attachRestoreDataModeForLocal(tenantPair.getLeft());
        attachRestoreDataModeForRemote(tenantPair.getRight());
    }

    private void attachRestoreDataModeForLocal(List<Tenant> tenants) {
        if (CollectionUtils.isEmpty(tenants)) {
            return;
        }
        Map<Long, List<Tenant>> tenantMap = tenants.stream()
            .filter(tenant -> StringUtils.isNotEmpty(tenant.getObVersion()))
            .filter(tenant -> ObSdkUtils.versionAfter(tenant.getObVersion(), "4.3.3.0"))
            .collect(Collectors.groupingBy(Tenant::getClusterId));
        // Runs one query per cluster in parallel on the OB operations executor, so the total wait
        // is about the slowest cluster rather than the sum of all clusters.
        List<CompletableFuture<Void>> futures = tenantMap.entrySet().stream()
            .map(entry -> CompletableFuture.runAsync(() -> attachRestoreDataModeForLocal(entry.getKey(), entry.getValue()),
                Beans.observerOpsExecutor()))
            .collect(Collectors.toList());

        // Blocks until every cluster query is done. Each task catches its own errors, so the join
        // does not fail because of one cluster.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
    }

    /**
     * A failure affects only this cluster's tenants, which are marked UNKNOWN, and tenants of
     * other clusters still get real values.
     */
    private void attachRestoreDataModeForLocal(Long clusterId, List<Tenant> tenants) {
        try {
            ObOperator operator = systemObOperatorFactory.createObOperator(clusterId);
            // OB tenant ids are de-duplicated before they are sent to OB as one batch.
            List<Long> obTenantIds = tenants.stream().map(Tenant::getObTenantId).distinct().toList();
            Map<Long, RestoreDataMode> restoreDataModeMap = operator.tenant().getRestoreDataModeMap(obTenantIds);
            attachRestoreDataMode(tenants, restoreDataModeMap);
        } catch (Exception e) {
            log.error("attachRestoreDataMode error, clusterId:{}", clusterId, e);
            tenants.forEach(tenant -> tenant.setRestoreDataMode(RestoreDataMode.UNKNOWN));
        }
    }

    private void attachRestoreDataModeForRemote(List<Tenant> tenants) {
        if (CollectionUtils.isEmpty(tenants)) {
            return;
        }
        // Outside multi-cluster mode, remote tenants are left untouched because there is no way to
        // reach their clusters.
        if (!ocpClusterProperty.isMultiClusterModeEnabled()) {
            log.info("attachRestoreDataModeForRemote, multiClusterMode is disabled");
            return;
        }
        // Without the optional factory the clusters cannot be reached, so every remote tenant is
        // marked UNKNOWN rather than left unset.
        if (mcObClusterOperatorFactory == null) {
            log.warn("attachRestoreDataModeForRemote, mcObClusterOperatorFactory is unavailable");
            tenants.forEach(tenant -> tenant.setRestoreDataMode(RestoreDataMode.UNKNOWN));
            return;
        }
        // Remote tenants are grouped by cluster name, not id, because the multi-cluster factory
        // creates operators by name.
        Map<String, List<Tenant>> tenantMap = tenants.stream()
            .filter(tenant -> StringUtils.isNotEmpty(tenant.getObVersion()))
            .filter(tenant -> ObSdkUtils.versionAfter(tenant.getObVersion(), "4.3.3.0"))
            .collect(Collectors.groupingBy(Tenant::getClusterName));
        List<CompletableFuture<Void>> futures = tenantMap.entrySet().stream()
            .map(entry -> CompletableFuture.runAsync(() -> attachRestoreDataModeForRemote(entry.getKey(), entry.getValue()),
                Beans.observerOpsExecutor()))
            .collect(Collectors.toList());
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
    }

    /**
     * Same pattern as the local variant: one batch lookup per cluster, with UNKNOWN for all of
     * that cluster's tenants on any error.
     */
    private void attachRestoreDataModeForRemote(String clusterName, List<Tenant> tenants) {
        try {
            List<Long> obTenantIds = tenants.stream().map(Tenant::getObTenantId).distinct().toList();
            ObOperator operator = mcObClusterOperatorFactory.createObOperator(clusterName);
            Map<Long, RestoreDataMode> restoreDataModeMap = operator.tenant().getRestoreDataModeMap(obTenantIds);
            attachRestoreDataMode(tenants, restoreDataModeMap);
        } catch (Exception e) {
            log.error("attachRestoreDataMode error, clusterName:{}", clusterName, e);
            tenants.forEach(tenant -> tenant.setRestoreDataMode(RestoreDataMode.UNKNOWN));
        }

    }

    /**
     * With multi-cluster mode off, every tenant counts as local. With it on, a tenant is local
     * only when its OCP cluster view id equals the current OCP cluster id, so a tenant without a
     * view counts as remote.
     */
    private Pair<List<Tenant>, List<Tenant>> groupTenants(List<Tenant> tenants) {
        List<Tenant> localTenants = new ArrayList<>();
        List<Tenant> remoteTenants = new ArrayList<>();

        boolean multiClusterMode = ocpClusterProperty.isMultiClusterModeEnabled();
        for (Tenant tenant : tenants) {
            if (!multiClusterMode) {
                localTenants.add(tenant);
                continue;
            }
            OcpClusterView ocpCluster = tenant.getOcpClusterView();
            Long currentOcpId = Beans.ocpClusterManager().getCurrentOcpClusterId();
            if (ocpCluster != null && Objects.equals(ocpCluster.getId(), currentOcpId)) {
                localTenants.add(tenant);
            } else {
                remoteTenants.add(tenant);
            }
        }
        return Pair.of(localTenants, remoteTenants);
    }

    /**
     * Starts from the full getTenantInfo result and adds data needed only for the detail page.
     * attachTenantZoneDeployMode comes last and may query OB when the stored mode is empty.
     */
    @Override
    public TenantInfo getTenantSummary(Long tenantId) {
        TenantInfo tenantInfo = getTenantInfo(tenantId);
        attachOperatingTask(tenantInfo);
        attachStatusAnalysis(tenantInfo);
        attachObproxyAndConnectionStrings(tenantInfo);
        attachConflictServiceNameTenant(tenantInfo);
        tenantOperatorHelper.attachPrimaryStandbyTenantInfo(Collections.singletonList(tenantInfo), true);
        attachTenantLimitInfo(tenantInfo);
        attachTenantBinlogMetaInfo(tenantInfo);
        attachTenantZoneDeployMode(tenantInfo);
        return tenantInfo;
    }

    /**
     * A mode already present on the tenant info is kept. Otherwise the stored value is used, or
     * the value read live from OB.
     */
    private void attachTenantZoneDeployMode(TenantInfo tenantInfo) {
        if (!ObjectUtils.isEmpty(tenantInfo.getZoneDeployMode())) {
            return;
        }
        String obVersion = tenantInfo.getObVersion();
        ZoneDeployMode tenantZoneDeployMode = getTenantZoneDeployMode(tenantInfo.getId(), obVersion);

        tenantInfo.setZoneDeployMode(tenantZoneDeployMode);
    }

    public ZoneDeployMode fetchLatestZoneDeployMode(Long tenantId, String obVersion) {
        if (isSupportHeteroZoneDeployModeForOb4x(obVersion)) {
            try {
                ObTenantEntity entity = tenantDaoManager.nullSafeGetTenant(tenantId);
                Long clusterId = entity.getObCluster().getId();
                ObOperator operator = userObOperatorFactory.createObOperator(clusterId);
                ParameterOperator parameterOperator = operator.parameter();
                List<ObTenantParameter> parameters = parameterOperator.listTenantParameters(
                        entity.getObTenantId(), "zone_deploy_mode");
                if (CollectionUtils.isNotEmpty(parameters)) {
                    // Only the first row returned for the parameter is used.
                    String value = parameters.get(0).getValue();
                    if (StringUtils.isNotEmpty(value)) {
                        return ZoneDeployMode.fromValue(value);
                    }
                }
            } catch (Exception e) {
                log.warn("Failed to fetch zone_deploy_mode from OB for tenant {}, error: {}", tenantId,
                        e.getMessage());
            }
        } else if (ObSdkUtils.versionBetween(obVersion, "3.0.0.0", "4.0.0.0")) {
            return ZoneDeployMode.HETERO;
        }
        return ZoneDeployMode.HOMO;
    }

    public boolean isSupportHeteroZoneDeployModeForOb4x(String obVersion) {
        return ObSdkUtils.versionBetween(obVersion, "4.2.5.5", "4.3.0.0") ||
                ObSdkUtils.versionBetween(obVersion, "4.4.2.0", "4.5.0.0") ||
                ObSdkUtils.versionAfter(obVersion, "4.5.1.0");
    }

    /**
     * Prefers the mode stored in the metadata store. It queries OB only when the tenant row is
     * missing or its mode is empty.
     */
    public ZoneDeployMode getTenantZoneDeployMode(Long tenantId, String obVersion) {
        Optional<ObTenantEntity> tenantOpt = tenantDaoManager.getTenant(tenantId);
        if (tenantOpt.isPresent()) {
            ZoneDeployMode zoneDeployMode = tenantOpt.get().getZoneDeployMode();
            if (ObjectUtils.isNotEmpty(zoneDeployMode)) {
                return zoneDeployMode;
            }
        }
        return fetchLatestZoneDeployMode(tenantId, obVersion);
    }

    /**
     * Runs only when the tenant has a service name that is marked invalid. The conflicting tenant
     * is then found across OCP clusters in multi-cluster mode, or in the local store otherwise.
     */
    private void attachConflictServiceNameTenant(TenantInfo tenantInfo) {
        TenantServiceNameInfo serviceNameInfo = tenantInfo.getServiceNameInfo();
        if (serviceNameInfo == null || serviceNameInfo.isServiceNameValid()) {
            return;
        }
        List<BasicTenant> conflictTenants;
        // 配置了多机房，通过多机房接口查询冲突租户
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            conflictTenants = mcObTenantOperationAdapter.listServiceNameConflictTenants(tenantInfo.getClusterName(), tenantInfo.getId(), serviceNameInfo.getServiceName());
        } else {
            conflictTenants = tenantDaoManager.listServiceNameConflictTenants(tenantInfo.getId(), serviceNameInfo.getServiceName()).stream()
                    .map(BasicTenant::fromTenant).collect(Collectors.toList());
        }

        if (CollectionUtils.isNotEmpty(conflictTenants)) {
            /*
             * If there are multiple tenants with the same service-name,
             * the primary tenant takes priority.
             */
            BasicTenant conflictTenant = conflictTenants.stream()
                    .filter(t -> TenantRole.PRIMARY.equals(t.getRole()))
                    .findFirst().orElse(conflictTenants.get(0));
            serviceNameInfo.setConflictTenant(conflictTenant);
        }
    }

    /**
     * Entries are collected in this order: local proxy clusters, remote proxy clusters, then
     * custom strings stored for the tenant. Proxy clusters with no servers are skipped.
     */
    private void attachObproxyAndConnectionStrings(TenantInfo tenantInfo) {
        List<ObproxyAndConnectionString> connectionStringList = new ArrayList<>();
        String obClusterName = tenantInfo.getClusterName();
        Long obClusterId = tenantInfo.getObClusterId();
        List<ObproxyClusterEntity> localObproxyClusters =
                Optional.ofNullable(obproxyDaoManager.findObproxyCluster(obClusterName, obClusterId))
                        .orElse(Collections.emptyList()).stream()
                        .filter(cluster -> cluster.getServers() != null && !cluster.getServers().isEmpty())
                        .collect(Collectors.toList());

        if (CollectionUtils.isNotEmpty(localObproxyClusters)) {
            // Local proxy clusters linked to the tenant's binlog service are flagged, so their
            // strings can be told apart in the result.
            Set<Long> binlogServiceObproxyClusterIds = binlogLinkService.getTenantBinlogLinks(tenantInfo.getId()).stream()
                    .map(TenantBinlogService.TenantBinlogServiceObproxyCluster::getObproxyClusterId)
                    .collect(Collectors.toSet());
            for (ObproxyClusterEntity obproxyCluster : localObproxyClusters) {
                List<ObproxyAddressAndPortWrapper> apList = obproxyLbService.findLBAddressAndPort(obproxyCluster);
                for (ObproxyAddressAndPortWrapper ap : apList) {
                    // The flag depends only on the proxy cluster, so every address of a linked
                    // proxy cluster is flagged.
                    boolean forBinlogService = binlogServiceObproxyClusterIds.contains(obproxyCluster.getId());
                    List<ObproxyAndConnectionString> connectionStrings =
                            buildProxyConnectionStringWithServiceName(tenantInfo, obproxyCluster, ap, forBinlogService);
                    connectionStringList.addAll(connectionStrings);
                }
            }
        }

        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            // Remote proxy clusters are found by OB cluster name only, and their strings are never
            // flagged for binlog.
            List<ObproxyClusterEntity> remoteObproxyClusters =
                    mcObProxyAdapter.findRemoteObProxyClusterEntities(obClusterName);
            remoteObproxyClusters = remoteObproxyClusters.stream()
                    .filter(cluster -> cluster.getServers() != null && !cluster.getServers().isEmpty()).toList();
            for (ObproxyClusterEntity obproxyCluster : remoteObproxyClusters) {
                List<ObproxyAddressAndPortWrapper> apList = obproxyLbService.findLBAddressAndPort(obproxyCluster);
                for (ObproxyAddressAndPortWrapper ap : apList) {
                    List<ObproxyAndConnectionString> connectionStrings =
                        buildProxyConnectionStringWithServiceName(tenantInfo, obproxyCluster, ap, false);
                    connectionStringList.addAll(connectionStrings);
                }
            }
        }

        // Custom connection strings stored for the tenant are appended after all the generated
        // ones.
        List<ObproxyAndConnectionString> customConnectionStringList =
(tenantDaoManager.listObTenantConnectionStringByTenantId(tenantInfo.getId()).stream()
.map(ObproxyAndConnectionString::fromObTenantConnectionStringEntity)
.toList());

        connectionStringList.addAll(customConnectionStringList);

        tenantInfo.setObproxyAndConnectionStrings(connectionStringList);
    }

    /**
     * Always yields the plain proxy string. A service-name string is added only for a primary
     * tenant with a valid service name, reached through a proxy cluster in CONFIG_URL mode whose
     * minimum version is after 4.3.1.0. For example, user root and service svc give "...
     * -uroot@SERVICE:svc -p".
     */
    private List<ObproxyAndConnectionString> buildProxyConnectionStringWithServiceName(ObTenantEntity tenant,
        ObproxyClusterEntity obproxyCluster, ObproxyAddressAndPortWrapper ap, String username, boolean forBinlogService) {
        List<ObproxyAndConnectionString> connectionStringList = new ArrayList<>();
        connectionStringList.add(ObproxyAndConnectionString.obproxy(ap,
            buildProxyConnectionString(tenant, obproxyCluster.getWorkMode(), ap, username), forBinlogService));

        if (tenant.hasValidServiceName() && TenantRole.PRIMARY.equals(tenant.getRole())
                && ObSdkUtils.versionAfter(obproxyCluster.getMinVersion(), "4.3.1.0")
                && ObproxyWorkMode.CONFIG_URL.equals(obproxyCluster.getWorkMode())
        ) {
            String client = getCmdClient(tenant.getMode());
            connectionStringList.add(
                    ObproxyAndConnectionString.obproxyForServiceName(ap,
                    String.format(CONNECTION_STRING_WITH_SERVICE_NAME_TEMPLATE, client, ap.getAddress(), ap.getPort(),
                            username, tenant.getServiceName())));
        }
        return connectionStringList;
    }

    /**
     * Same rules as the entity-based overload, but uses the mode's super user as the login name
     * and takes the service name from the tenant info.
     */
    private List<ObproxyAndConnectionString> buildProxyConnectionStringWithServiceName(TenantInfo tenantInfo,
        ObproxyClusterEntity obproxyCluster, ObproxyAddressAndPortWrapper ap, boolean forBinlogService) {
        List<ObproxyAndConnectionString> connectionStringList = new ArrayList<>();
        connectionStringList.add(ObproxyAndConnectionString.obproxy(ap,
            buildProxyConnectionString(tenantInfo, obproxyCluster.getWorkMode(), ap,
                tenantInfo.getMode().getSuperUser()), forBinlogService));

        if (tenantInfo.hasValidServiceName() && TenantRole.PRIMARY.equals(tenantInfo.getRole())
                && ObSdkUtils.versionAfter(obproxyCluster.getMinVersion(), "4.3.1.0")
                && ObproxyWorkMode.CONFIG_URL.equals(obproxyCluster.getWorkMode())
        ) {
            String client = getCmdClient(tenantInfo.getMode());
            connectionStringList.add(
                    ObproxyAndConnectionString.obproxyForServiceName(ap,
                            String.format(CONNECTION_STRING_WITH_SERVICE_NAME_TEMPLATE, client, ap.getAddress(), ap.getPort(),
                                    tenantInfo.getMode().getSuperUser(), tenantInfo.getServiceNameInfo().getServiceName())));
        }
        return connectionStringList;
    }

    private void attachPrimaryTenantFullVersion(Tenant tenant) {
        ObTenantEntity entity = tenantDaoManager.nullSafeGetTenant(tenant.getId());
        ObTenantEntity primaryTenant = entity.getPrimaryTenant();
        if (primaryTenant != null && primaryTenant.getObCluster() != null) {
            BasicTenant basicPrimaryTenant = tenant.getBasicPrimaryTenant();
            ObClusterEntity cluster =
                clusterDaoManager.nullSafeGetCluster(primaryTenant.getClusterId());
            ObVersion obVersion = ClusterOperationUtils.getFullVersionFromObServer(cluster);
            basicPrimaryTenant.setObVersion(obVersion.getFullVersion());
        }
    }

    /**
     * Different streams can report the same log stream id, so the ids are made distinct before
     * they are stored.
     */
    private void attachTenantDegradedLogStream(ObOperator operator, TenantInfo tenantInfo) {
        List<ObLogStream> obLogStreams = operator.arbitration().listDegradedObLogStream(tenantInfo.getObTenantId());
        List<Long> lsId = obLogStreams.stream().map(ObLogStream::getLsId).distinct().collect(Collectors.toList());
        tenantInfo.setDegradedLsIdList(lsId);
    }

    /**
     * Versions before 3.2.00 are skipped. The flag is only ever set to true, so a disabled
     * detector leaves the default in place.
     */
    private void attachDeadlockDetectorStatus(TenantInfo tenantInfo) {
        if (ObSdkUtils.versionBefore(tenantInfo.getObVersion(), "3.2.00")) {
            return;
        }
        if (deadLockService.isDeadLockDetectionEnabled(tenantInfo.getClusterId())) {
            tenantInfo.setDeadLockDetectionEnabled(true);
        }
    }

    /**
     * The SQL audit flag is true only when the parameter value equals "ON", ignoring case. If the
     * parameter is absent, the flag is left unset.
     */
    private void attachPerfParameters(TenantInfo tenantInfo) {
        Optional<ObParameterValue> obParameterValue =
                clusterParameterInfoService.getClusterParameter(tenantInfo.getClusterId(), ENABLE_SQL_AUDIT);
        obParameterValue.map(ObParameterValue::getOneValue)
                .map(v -> StringUtils.equalsIgnoreCase(v, "ON"))
                .ifPresent(tenantInfo::setSqlAuditEnabled);
    }

    /**
     * Resolves the tenant by cluster and name, then builds the same full info as the id-based
     * overload, including the live OB reads.
     */
    public TenantInfo getTenantInfo(Long clusterId, String tenantName) {
        ObTenantEntity entity = tenantDaoManager.nullSafeGetTenant(clusterId, tenantName);
        return getTenantInfo(entity.getId());
    }

    @Override
    public Tenant getTenant(Long tenantId) {
        ObTenantEntity entity = tenantDaoManager.nullSafeGetTenant(tenantId);
        return mapToTenant(entity);
    }

    /**
     * Unlike getTenant, returns an empty Optional instead of going through nullSafeGetTenant when
     * the tenant is not stored.
     */
    public Optional<Tenant> tryGetTenant(Long tenantId) {
        Optional<ObTenantEntity> tenantEntity = tenantDaoManager.getTenant(tenantId);
        return tenantEntity.map(this::mapToTenant);
    }

    public Tenant getTenant(Long clusterId, String tenantName) {
        ObTenantEntity entity = tenantDaoManager.nullSafeGetTenant(clusterId, tenantName);
        return mapToTenant(entity);
    }

    public boolean isTenantExist(Long tenantId) {
        Optional<ObTenantEntity> tenantEntity = tenantDaoManager.getTenant(tenantId);
        return tenantEntity.isPresent();
    }

    /**
     * Passing "%s" as the user name leaves a placeholder in each string. For example, "obclient
     * -hhost1 -P2883 -u%s@t1#c1 -p" can later be formatted with a real user.
     */
    @Override
    public List<ObproxyAndConnectionString> getConnectionStringTemplates(Long tenantId) {
        ObTenantEntity entity = tenantDaoManager.nullSafeGetTenant(tenantId);
        String obClusterName = entity.getObCluster().getName();
        Long obClusterId = entity.getObCluster().getObClusterId();
        List<ObproxyClusterEntity> localObproxyClusters =
                Optional.ofNullable(obproxyDaoManager.findObproxyCluster(obClusterName, obClusterId))
                        .orElse(Collections.emptyList()).stream()
                        .filter(cluster -> cluster.getServers() != null && !cluster.getServers().isEmpty())
                        .collect(Collectors.toList());
        List<ObproxyAndConnectionString> connectionStrings = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(localObproxyClusters)) {
            List<TenantBinlogService.TenantBinlogServiceObproxyCluster> binlogLinks = binlogLinkService.getTenantBinlogLinks(tenantId);
            Set<Long> binlogServiceObproxyClusterIds = binlogLinks.stream()
                    .map(TenantBinlogService.TenantBinlogServiceObproxyCluster::getObproxyClusterId)
                    .collect(Collectors.toSet());
            for (ObproxyClusterEntity obproxyCluster : localObproxyClusters) {
                boolean obproxyForBinlog = binlogServiceObproxyClusterIds.contains(obproxyCluster.getId());
                List<ObproxyAndConnectionString> collect =
                        obproxyLbService.findLBAddressAndPort(obproxyCluster).stream()
                                .map(ap -> buildProxyConnectionStringWithServiceName(entity, obproxyCluster, ap, "%s", obproxyForBinlog))
                                .flatMap(Collection::stream).toList();
                connectionStrings.addAll(collect);
            }
        }

        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            List<ObproxyClusterEntity> remoteObproxyClusters =
                    mcObProxyAdapter.findRemoteObProxyClusterEntities(obClusterName);
            remoteObproxyClusters = remoteObproxyClusters.stream()
                    .filter(cluster -> cluster.getServers() != null && !cluster.getServers().isEmpty()).toList();
            for (ObproxyClusterEntity obproxyCluster : remoteObproxyClusters) {
                List<ObproxyAndConnectionString> collect =
                        obproxyLbService.findLBAddressAndPort(obproxyCluster).stream()
                                .map(ap -> buildProxyConnectionStringWithServiceName(entity, obproxyCluster, ap, "%s", false))
                                .flatMap(Collection::stream).toList();
                connectionStrings.addAll(collect);
            }
        }

        // A direct connection string is built only when no proxy string could be built. It uses
        // the first cluster server that hosts one of the tenant's units.
        if (CollectionUtils.isNotEmpty(connectionStrings)) {
            return connectionStrings;
        } else {
            // Loads the full tenant info only to get the zones and units. This also runs every
            // live OB read in getTenantInfo.
            TenantInfo tenantInfo = getTenantInfo(tenantId);
            Optional<String> connectionString = buildDirectConnectionString(entity, tenantInfo.getZones(), "%s");
            return connectionString
                    .map(s -> Collections.singletonList(ObproxyAndConnectionString.direct(s)))
                    .orElse(Collections.emptyList());
        }
    }

    @Override
    public List<ObproxyAndConnectionString> getConnectionUrlTemplates(Long tenantId) {
        ObTenantEntity entity = tenantDaoManager.nullSafeGetTenant(tenantId);
        String obClusterName = entity.getObCluster().getName();
        Long obClusterId = entity.getObCluster().getObClusterId();
        List<ObproxyClusterEntity> localObproxyClusters =
                Optional.ofNullable(obproxyDaoManager.findObproxyCluster(obClusterName, obClusterId))
                        .orElse(Collections.emptyList()).stream()
                        .filter(cluster -> cluster.getServers() != null && !cluster.getServers().isEmpty())
                        .collect(Collectors.toList());
        List<ObproxyAndConnectionString> connectionUrlTemplates = new ArrayList<>();
        Function<ObproxyAddressAndPortWrapper, String> templateBuilder = (addressAndPort) -> String.format
                (CONNECTION_URL_TEMPLATE, entity.getMode().toString().toLowerCase(), addressAndPort.getAddress(),
                        addressAndPort.getPort(), "%s");

        // map obproxyCluster to ListofObproxyAddressAndPortWrapper,  then map obproxyAddressAndPortWrapper to
        // ObproxyAndConnectionString
        if (CollectionUtils.isNotEmpty(localObproxyClusters)) {
            connectionUrlTemplates.addAll(
                    localObproxyClusters.stream().flatMap(
                            obproxyCluster ->
                                    obproxyLbService.findLBAddressAndPort(obproxyCluster).stream().map(
                                            ap -> ObproxyAndConnectionString.obproxy(ap, templateBuilder)
                                    )).toList());
        }
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            List<ObproxyClusterEntity> remoteObproxyClusters =
                    mcObProxyAdapter.findRemoteObProxyClusterEntities(obClusterName);
            connectionUrlTemplates.addAll(
                    remoteObproxyClusters.stream().filter(cluster -> cluster.getServers() != null && !cluster.getServers().isEmpty()).flatMap(
                            obproxyCluster ->
                                    obproxyLbService.findLBAddressAndPort(obproxyCluster).stream().map(
                                            ap -> ObproxyAndConnectionString.obproxy(ap, templateBuilder)
                                    )).toList());
        }
        // Falls back to a direct URL to a server hosting one of the tenant's units only when no
        // proxy URL exists. With no such server the result is an empty list.
        if (CollectionUtils.isNotEmpty(connectionUrlTemplates)) {
            return connectionUrlTemplates;
        } else {
            TenantInfo tenantInfo = getTenantInfo(tenantId);
            Optional<ObServerEntity> serverEntity = getConnectionServer(entity, tenantInfo.getZones());
            return serverEntity
                    .map(server -> String
                            .format(CONNECTION_URL_TEMPLATE, entity.getMode().toString().toLowerCase(),
                                    server.getIp(), server.getSqlPort(), "%s"))
                    .map(s -> Collections.singletonList(ObproxyAndConnectionString.direct(s)))
                    .orElse(Collections.emptyList());
        }
    }

    /**
     * The cluster is checked for read-only mode before the whitelist service is called, so no
     * change reaches a read-only cluster.
     */
    public void modifyWhitelist(Long tenantId, String whitelist) {
        ObTenantEntity entity = tenantDaoManager.nullSafeGetTenant(tenantId);
        ClusterValidateUtils.checkNotReadOnly(entity.getObCluster());
        tenantWhitelistService.modifyWhitelist(tenantId, whitelist);
    }

    /**
     * Resolves the entity first and updates the description by the entity's stored id.
     */
    public void modifyDescription(Long tenantId, String description) {
        ObTenantEntity entity = tenantDaoManager.nullSafeGetTenant(tenantId);
        tenantDaoManager.updateDescription(entity.getId(), description);
    }

    /**
     * After the cluster version check, a cluster that cannot be connected or is unavailable gives
     * an empty list instead of an error.
     */
    public List<TenantMinTableScn> listTenantMinTableScnTimes(Long clusterId) {
        ObClusterEntity clusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);
        ClusterValidateUtils.validateClusterVersionBefore(clusterEntity, "4.0.0.0");

        ObClusterStatus status = clusterEntity.getStatus();
        if (!status.canBeConnected() || status.isUnavailable()) {
            return Collections.emptyList();
        }

        // Rejects cluster ids of zero or below before the operator is created.
        ExceptionUtils.illegalArgs(clusterId > 0, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, clusterId);

        List<ObTenantMinTableScn> minTableScnList =
            userObOperatorFactory.createClusterOperator(clusterId).listObTenantTableScn();

        // Rows whose OB tenant id has no matching tenant in the metadata store are dropped.
        return minTableScnList.stream().map(minTableScn -> mapToTenantMinTableScn(clusterId, minTableScn))
            .filter(Optional::isPresent).map(Optional::get).collect(Collectors.toList());
    }

    private Optional<TenantMinTableScn> mapToTenantMinTableScn(Long clusterId, ObTenantMinTableScn obTenantMinTableScn) {
        Optional<ObTenantEntity> optional = tenantDaoManager.getTenant(clusterId, obTenantMinTableScn.getTenantId());
        return optional.map(entity -> {
            // The consistent point is the smaller of the system-table and user-table SCNs. For
            // example, 1000 and 900 give 900, which is then read as epoch microseconds.
            long consistentId = Math.min(obTenantMinTableScn.getMinSysTableScn(),
                obTenantMinTableScn.getMinUserTableScn());
            TenantMinTableScn tenantMinTableScn = new TenantMinTableScn();
            tenantMinTableScn.setTenantId(entity.getId());
            tenantMinTableScn.setObTenantId(obTenantMinTableScn.getTenantId());
            tenantMinTableScn.setTenantName(entity.getName());
            tenantMinTableScn.setConsistentId(consistentId);
            tenantMinTableScn.setMinUserTableScn(
                offsetDateTimeConverter.fromEpochMicroseconds(consistentId));
            return tenantMinTableScn;
        });
    }

    /**
     * Copies the entity's scalar fields. A null description becomes an empty string.
     */
    private Tenant mapToTenant(ObTenantEntity e) {
        Tenant.TenantBuilder builder =
            Tenant.builder().id(e.getId()).name(e.getName()).mode(e.getMode()).createTime(e.getCreateTime())
                .primaryZone(e.getPrimaryZone()).zoneList(e.getZoneListStr()).locality(e.getLocality())
                .status(e.getStatus()).locked(e.getLocked()).readonly(e.getReadonly())
                .arbitrationStatus(e.getArbitrationStatus()).role(e.getRole())
                .logTransportMode(e.getLogTransportMode()).description(StringUtils.defaultString(e.getDescription()))
                .loadType(e.getLoadType());
        // Service-name info is attached only when the entity has a non-empty service name, so it
        // stays null otherwise.
        if (StringUtils.isNotEmpty(e.getServiceName())) {
            builder.serviceNameInfo(
                    TenantServiceNameInfo.builder()
                    .serviceName(e.getServiceName())
                    .serviceNameStatus(e.getServiceNameStatus())
                    .build());
        }
        // The OB tenant id is copied only when it is positive. Otherwise the builder keeps its
        // default.
        if (e.getObTenantId() > 0) {
            builder.obTenantId(e.getObTenantId());
        }
        // Cluster fields are filled only when the cluster relation is loaded.
        if (e.getObCluster() != null) {
            builder.clusterName(e.getObCluster().getName()).obClusterId(e.getObCluster().getObClusterId())
                .clusterId(e.getObCluster().getId()).clusterType(e.getObCluster().getType())
                .clusterStatus(e.getObCluster().getStatus()).syncStatus(e.getObCluster().getSyncStatus())
                .obVersion(e.getObCluster().getObVersion());
        }
        // The primary tenant is copied into a BasicTenant, with cluster name and version added
        // when its cluster is loaded.
        ObTenantEntity primaryTenant = e.getPrimaryTenant();
        if (primaryTenant != null) {
            BasicTenant.BasicTenantBuilder primaryBuilder = BasicTenant.builder()
                .tenantId(primaryTenant.getId())
                .tenantName(primaryTenant.getName())
                .clusterId(primaryTenant.getClusterId())
                .role(primaryTenant.getRole())
                .status(primaryTenant.getStatus())
                .serviceName(primaryTenant.getServiceName())
                .serviceNameStatus(primaryTenant.getServiceNameStatus())
                .createTime(primaryTenant.getCreateTime())
                .locality(primaryTenant.getLocality());
            if (primaryTenant.getObCluster() != null) {
                primaryBuilder.clusterName(primaryTenant.getObCluster().getName())
                    .obShortVersion(primaryTenant.getObCluster().getObVersion());
            }
            builder.basicPrimaryTenant(primaryBuilder.build());
        }
        return builder.build();
    }

    /**
     * The Tenant-to-TenantInfo field copy is done by the generated TenantMapper instance.
     */
    private TenantInfo mapToTenantInfo(Tenant tenant) {
        return TenantMapper.INSTANCE.tenantToTenantInfo(tenant);
    }

    /**
     * Sets the id of a running operation task when one exists, and returns the same tenant so it
     * can be used in Page.map.
     */
    private Tenant attachOperatingTask(Tenant tenant) {
        Optional<Long> operatingTask = obOperationTaskFinder.findOperatingTask(tenant);
        operatingTask.ifPresent(tenant::setOperatingTaskInstanceId);
        return tenant;
    }

    /**
     * Sets the status analysis when one is produced, and returns the same tenant so it can be used
     * in Page.map.
     */
    private Tenant attachStatusAnalysis(Tenant tenant) {
        Optional<StatusAnalysis> statusAnalysis = obStatusAnalyzeService.analyzeStatus(tenant);
        statusAnalysis.ifPresent(tenant::setStatusAnalysis);
        return tenant;
    }

    private void attachPrimaryZone(TenantInfo tenantInfo, ObTenant obTenant) {
        String primaryZone = obTenant.getPrimaryZone();
        tenantInfo.setPrimaryZone(primaryZone);
    }

    /**
     * The charset comes from the cluster's collation map, looked up by the OB tenant's collation
     * type. The collation name itself is set only for MySQL-mode tenants. An unknown collation
     * type leaves both fields unset.
     */
    private void attachCharset(TenantInfo tenantInfo, ObTenant obTenant) {
        Map<Long, ObCollation> collationMap = clusterCharsetService.getCollationMap(tenantInfo.getClusterId());
        ObCollation collation = collationMap.get(obTenant.getCollationType());
        if (collation != null) {
            tenantInfo.setCharset(collation.getCharset());
            if (TenantMode.MYSQL.equals(tenantInfo.getMode())) {
                tenantInfo.setCollation(collation.getCollation());
            }
        }
    }

    private void attachWhitelist(TenantInfo tenantInfo, Optional<String> whitelist) {
        whitelist.ifPresent(tenantInfo::setWhitelist);
    }

    /**
     * Empty when no cluster server hosts a unit of the tenant. Otherwise the string uses the plain
     * tenant name with no cluster suffix.
     */
    private Optional<String> buildDirectConnectionString(ObTenantEntity tenant, List<TenantZone> zones,
        String username) {
        String client = getCmdClient(tenant.getMode());
        Optional<ObServerEntity> serverEntity = getConnectionServer(tenant, zones);
        return serverEntity.map(server -> String.format(CONNECTION_STRING_TEMPLATE, client,
            server.getIp(), server.getSqlPort(), username, tenant.getName()));
    }

    private String buildProxyConnectionString(ObTenantEntity tenant, ObproxyWorkMode workMode,
        ObproxyAddressAndPortWrapper addressAndPort, String username) {
        return buildProxyConnectionString0(tenant.getName(), tenant.getMode(), tenant.getObCluster().getType(),
            tenant.getObCluster().getName(), tenant.getObCluster().getObClusterId(), workMode, addressAndPort,
            username);
    }

    private String buildProxyConnectionString(TenantInfo tenant, ObproxyWorkMode workMode,
        ObproxyAddressAndPortWrapper addressAndPort, String username) {
        return buildProxyConnectionString0(tenant.getName(), tenant.getMode(), tenant.getClusterType(),
            tenant.getClusterName(), tenant.getObClusterId(), workMode, addressAndPort, username);
    }

    /**
     * The login suffix is tenant#cluster. Standby clusters reached through a CONFIG_URL proxy add
     * ":" and the OB cluster id, so tenant t1 on standby cluster c1 with id 5 gives "t1#c1:5".
     */
    private String buildProxyConnectionString0(String tenantName, TenantMode tenantMode,
        ObClusterType clusterType, String clusterName, Long obClusterId, ObproxyWorkMode workMode,
        ObproxyAddressAndPortWrapper addressAndPort, String username) {
        String client = getCmdClient(tenantMode);
        String nameSuffix = tenantName + "#" + clusterName;
        if (ObproxyWorkMode.CONFIG_URL == workMode && ObClusterType.STANDBY.equals(clusterType)) {
            nameSuffix = nameSuffix + ":" + obClusterId;
        }
        return String.format(CONNECTION_STRING_TEMPLATE, client,
            addressAndPort.getAddress(), addressAndPort.getPort(), username, nameSuffix);
    }

    private String getCmdClient(TenantMode tenantMode) {
        // MySQL-mode tenants use the mysql client, and every other mode uses obclient.
        return TenantMode.MYSQL.equals(tenantMode) ? "mysql" : "obclient";
    }

    /**
     * Collects the server IPs of every unit in the tenant's zones and returns the first cluster
     * server, in cluster order, whose IP is among them.
     */
    private Optional<ObServerEntity> getConnectionServer(ObTenantEntity tenant, List<TenantZone> zones) {
        if (CollectionUtils.isEmpty(zones)) {
            return Optional.empty();
        }
        List<String> unitIps = zones.stream().flatMap(zone -> zone.getUnits().stream())
            .map(Unit::getServerIp).collect(Collectors.toList());
        return tenant.getObCluster().getServers().stream()
            .filter(server -> unitIps.contains(server.getIp()))
            .findFirst();
    }

    /**
     * A null cluster id means every tenant is checked for access. Otherwise only that cluster's
     * tenants are checked.
     */
    private Set<Long> getAuthIds(Long clusterId) {
        if (clusterId == null) {
            return getAllAuthIds();
        } else {
            return getAuthIdsByCluster(clusterId);
        }
    }

    private Set<Long> getAllAuthIds() {
        List<Long> allTenantIds =
            tenantDaoManager.listAllTenantOverview().stream().map(ObTenantOverview::getId).toList();
        // Wrapped in a new HashSet, so callers may add to it or trim it.
        return new HashSet<>(resourceFilterHelper.getAccessibleResources(
            "TENANT:READ", allTenantIds, id -> id));
    }

    private Set<Long> getAuthIdsByCluster(Long clusterId) {
        Validate.notNull(clusterId);
        List<Long> tenantIds =
            tenantDaoManager.listTenantOverviewByClusterId(clusterId).stream().map(ObTenantOverview::getId).toList();
        return new HashSet<>(resourceFilterHelper.getAccessibleResources(
            "TENANT:READ", tenantIds, id -> id));
    }

    public ClusterPerformanceConfig getClusterPerfConfig(Long tenantId) {
        ObTenantEntity obTenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        return clusterService.getPerfConfig(obTenantEntity.getClusterId());
    }

    /**
     * Applies tags first and then removals, in one transaction, and returns the refreshed tenant
     * info.
     */
    @Transactional
    public TenantInfo tagResource(Long tenantId, List<ResourceTagRequest> requests) {
        List<Long> tagIds = TagHelper.getTagIds(requests, TagResourceAction.TAG);
        List<Long> unTagIds = TagHelper.getTagIds(requests, TagResourceAction.UNTAG);
        tagService.doTag(tagIds, tenantId, TagResourceType.OB_TENANT);
        tagService.unTag(unTagIds, tenantId, TagResourceType.OB_TENANT);
        return getTenantInfo(tenantId);
    }

    /**
     * An empty tenant zone list gives an empty node info. Otherwise the cluster zones used by the
     * tenant are turned into zone, IDC and region nodes.
     */
    public TenantNodesInfo getTenantNodes(Long tenantId) {
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        List<String> zoneNameList = tenant.getZoneList();
        if (CollectionUtils.isEmpty(zoneNameList)) {
            return TenantNodesInfo.builder().build();
        }

        String primaryZone = tenant.getPrimaryZone();
        List<Zone> zoneList = listZoneByTenantId(tenantId);
        return TenantNodesInfo.builder()
            .zoneList(convertToZoneNodes(zoneList, primaryZone))
            .idcList(convertToIdcNodes(zoneList))
            .regionList(convertToRegionNodes(zoneList))
            .build();
    }

    /**
     * Keeps the cluster's own zone order and keeps only zones named in the tenant's zone list.
     */
    public List<Zone> listZoneByTenantId(Long tenantId) {
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        List<Zone> zoneList = clusterService.listZone(tenant.getClusterId());
        List<String> zoneNameList = tenant.getZoneList();
        return zoneList.stream().filter(zone -> zoneNameList.contains(zone.getName()))
            .collect(Collectors.toList());
    }

    /**
     * Builds a prompt payload from the tenant's cluster, name, current status and any diagnosis
     * found for that status. The analyzer's output is returned as a stream of server-sent events.
     */
    public Flux<ServerSentEvent<String>> analyzeTenantStatus(Long tenantId,
            ObTenantStatusAnalyzeParam param) {
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        TenantStatusPromptPayload payload = new TenantStatusPromptPayload(param.getContent());
        payload.setClusterName(tenant.getObCluster().getName());
        payload.setClusterVersion(tenant.getObCluster().getObVersion());
        payload.setTenantName(tenant.getName());
        payload.setCurrentStatus(tenant.getStatus().name());
        StatusAnalysis statusAnalysis = obStatusAnalyzeService.analyzeStatus(tenantId, tenant.getStatus()).orElse(null);
        if (statusAnalysis != null) {
            payload.setExceptionType(statusAnalysis.getDiagnosisType());
            payload.setReason(statusAnalysis.getReason());
            payload.setSolution(statusAnalysis.getAction());
            payload.setDiagnosisMessage(JsonUtils.toJsonString(statusAnalysis.getDiagnosisContent()));
        }
        return scenarioAnalyzer.analyze(payload);
    }

    /**
     * Only the part of the primary zone string before the first ";" marks primary zones. For
     * example, "z1,z2;z3" marks z1 and z2 as primary but not z3.
     */
    private List<TenantNodesInfo.Node> convertToZoneNodes(List<Zone> zoneList, String primaryZones) {
        if (CollectionUtils.isEmpty(zoneList)) {
            return Collections.emptyList();
        }
        List<String> primaryZoneList = StringUtils.isBlank(primaryZones)
            ? Collections.emptyList()
            : Arrays.asList(StringUtils.split(StringUtils.substringBefore(primaryZones, ";"), ","));
        return zoneList.stream().map(zone -> TenantNodesInfo.Node.builder()
            .id(zone.getId())
            .name(zone.getName())
            .primary(primaryZoneList.contains(zone.getName()))
            .build()).collect(Collectors.toList());
    }

    private List<TenantNodesInfo.Node> convertToIdcNodes(List<Zone> zoneList) {
        if (CollectionUtils.isEmpty(zoneList)) {
            return Collections.emptyList();
        }
        // HashSet.add returns false for an IDC id already seen, so only the first zone of each IDC
        // makes a node and that zone's IDC name is used.
        Set<Long> idcIds = new HashSet<>();
        return zoneList.stream().filter(zone -> idcIds.add(zone.getIdcId()))
            .map(zone -> TenantNodesInfo.Node.builder().id(zone.getIdcId()).name(zone.getIdcName()).build())
            .collect(Collectors.toList());
    }

    private List<TenantNodesInfo.Node> convertToRegionNodes(List<Zone> zoneList) {
        if (CollectionUtils.isEmpty(zoneList)) {
            return Collections.emptyList();
        }
        // Region names are de-duplicated before the lookup. Node order follows what regionService
        // returns, not the zone order.
        List<String> regionNames = zoneList.stream().map(Zone::getRegionName).distinct().collect(Collectors.toList());
        List<Region> regionList = regionService.findRegionsByNames(regionNames);

        return regionList.stream().map(region -> TenantNodesInfo.Node.builder()
                .id(region.getId()).name(region.getName()).build())
            .collect(Collectors.toList());
    }

    /**
     * Records the binlog cluster names that use this tenant as their metadata database.
     */
    private void attachTenantBinlogMetaInfo(TenantInfo tenantInfo) {
        List<String> binlogClusterNames = binlogClusterMetadbHelper.listBinlogClusterNamesUsingTenantAsMetadb(
            tenantInfo.getId());
        tenantInfo.setBinlogClusterNamesUsingTenantAsMetadb(binlogClusterNames);
    }

    private void attachTenantLimitInfo(TenantInfo tenantInfo) {
        String curObVersion = tenantInfo.getObVersion();
        if ((ObSdkUtils.versionAfter(curObVersion, "4.2.4.0") && ObSdkUtils.versionBefore(curObVersion, "4.3.0.0"))
                || ObSdkUtils.versionAfter(curObVersion, "4.3.1.0")) {
            try {
                ObOperator operator = systemObOperatorFactory.createObOperator(tenantInfo.getClusterId());
                List<TenantResourceLimit> tenantResourceLimit =
                        operator.tenant().getTenantResourceLimit(tenantInfo.getObTenantId());
                List<ZoneTenantResourceLimitInfo> aggregatedTenantResourceLimits =
                        tenantResourceLimitGroupZone(tenantResourceLimit);
                tenantInfo.setTenantResourceLimits(aggregatedTenantResourceLimits);
            } catch (Exception e) {
                log.error("Can not get tenant resource info from ob. exception:", e);
            }
        }
    }

    /**
     * Sums current utilization and limit for each (zone, resource type) pair. For example, two
     * rows for zone z1 and the same type, with utilizations 3 and 4 and limits 10 and 10, give one
     * entry of 7 and 20. On an exception, whatever was built so far is returned.
     */
    public List<ZoneTenantResourceLimitInfo> tenantResourceLimitGroupZone(List<TenantResourceLimit> tenantResourceLimits) {
        List<ZoneTenantResourceLimitInfo> aggregatedLimits = new ArrayList<>();
        try {
            // Group by zone and then by resource name type enum
            Map<String, Map<TenantResourceType, List<TenantResourceLimit>>> groupedByZoneAndResource =
                    tenantResourceLimits.stream()
                    .collect(Collectors.groupingBy(
                            TenantResourceLimit::getZone,
                            Collectors.groupingBy(limit -> TenantResourceType.fromString(limit.getResourceName()))
                    ));

            // Process each zone
            for (Map.Entry<String, Map<TenantResourceType, List<TenantResourceLimit>>> zoneEntry : groupedByZoneAndResource.entrySet()) {
                String zone = zoneEntry.getKey();

                // Process each resource type within zone
                for (Map.Entry<TenantResourceType, List<TenantResourceLimit>> resourceEntry : zoneEntry.getValue().entrySet()) {
                    TenantResourceType resourceName = resourceEntry.getKey();
                    List<TenantResourceLimit> limitsInGroup = resourceEntry.getValue();

                    // Aggregate statistics
                    Long totalCurrentUtilization = limitsInGroup.stream()
                            .mapToLong(TenantResourceLimit::getCurrentUtilization).sum();
                    Long totalLimitValue = limitsInGroup.stream()
                            .mapToLong(TenantResourceLimit::getLimitValue).sum();

                    // Use first record's tenant ID as representative and without replica info
                    ZoneTenantResourceLimitInfo aggregatedLimit = new ZoneTenantResourceLimitInfo(
                            limitsInGroup.get(0).getTenantId(),
                            zone,
                            resourceName,
                            totalCurrentUtilization,
                            totalLimitValue
                    );
                    aggregatedLimits.add(aggregatedLimit);
                }
            }
        } catch (Exception e) {
            log.warn("Exception occurred while grouping tenant limit resource", e);
        }
        return aggregatedLimits;
    }

    /**
     * Puts the instant into the tenant's system_time_zone, formats it as a local datetime string,
     * and lets OB convert that string to an SCN. For example, 00:30 UTC in a +08:00 tenant becomes
     * a 08:30 local string.
     */
    public Long dateTimeToScn(Long tenantId, OffsetDateTime dateTime) {
        ExceptionUtils.illegalArgs(tenantId != null, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "tenant id");
        ExceptionUtils.illegalArgs(dateTime != null, ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
            "binlog start datetime");
        ObAccessor obAccessor = obAccessorFactory.createObAccessor(tenantId);
        ZoneId systemTenantZoneId = getTenantSystemTimeZone(obAccessor);
        ZonedDateTime zonedDateTime = dateTime.atZoneSameInstant(systemTenantZoneId);
        String dbTimeStr = zonedDateTime.format(SCN_TO_DATETIME_FORMATTER);
        log.info("Convert OffsetDateTime {}(zone:{}) to dbTimeStr '{}' using tenant zone {}",
            dateTime, dateTime.getOffset(), dbTimeStr, systemTenantZoneId);
        Long scn = obAccessor.info().timeStampToScn(dbTimeStr);
        log.info("Converted dbTimeStr '{}' to SCN {} for tenant {}", dbTimeStr, scn, tenantId);
        return scn;
    }

    /**
     * 支持4.x版本租户切换 zone_deploy_mode
     */
    @Transactional(rollbackFor = Exception.class)
    @DistributedLock(name = "tenant-switch-zone-deploy-mode-", key = "#tenantId")
    public void switchZoneDeployMode(Long tenantId, ZoneDeployMode zoneDeployMode) {
        // The tenant's cluster version decides whether switching is allowed at all.
        ObTenantEntity obTenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        String obVersion = obTenantEntity.getObCluster().getObVersion();
        // 租户校验
        ExceptionUtils.require(!"sys".equals(obTenantEntity.getName()),
            ErrorCodes.OB_TENANT_SYS_SWITCH_ZONE_DEPLOY_MODE_NOT_ALLOWED);
        // ob版本校验
        if (!isSupportHeteroZoneDeployModeForOb4x(obVersion)) {
            throw ExceptionUtils.newException(
                ErrorCodes.OB_TENANT_OB_VERSION_SWITCH_ZONE_DEPLOY_MODE_NOT_SUPPORED,
                obVersion);
        }
        // 租户zone_deploy_mode 参数值校验
        ZoneDeployMode originZoneDeployMode = getTenantZoneDeployMode(tenantId, obVersion);
        ExceptionUtils.require(ObjectUtils.isNotEmpty(originZoneDeployMode),
            ErrorCodes.OB_TENANT_ZONE_DEPLOY_MODE_PARAMETER_NOT_EXISTS);
        ExceptionUtils.require(!originZoneDeployMode.equals(zoneDeployMode),
            ErrorCodes.OB_TENANT_ZONE_DEPLOY_MODE_ALREADY_IN_TARGET_STATE, zoneDeployMode);
        // 已支持异构部署模式，不支持切换回同构模式
        if (ZoneDeployMode.HETERO.equals(originZoneDeployMode) && ZoneDeployMode.HOMO.equals(zoneDeployMode)) {
            throw ExceptionUtils.newException(
                ErrorCodes.OB_TENANT_ZONE_DEPLOY_MODE_CHANGE_NOT_SUPPORTED,
                originZoneDeployMode, zoneDeployMode);
        }

        // The OB parameter is set before the stored mode is updated. A failed parameter change
        // throws before the metadata store is touched.
        Long clusterId = obTenantEntity.getObCluster().getId();
        ObOperator operator = userObOperatorFactory.createObOperator(clusterId);
        ParameterOperator parameterOperator = operator.parameter();
        SetObParameter input = SetObParameter.builder()
            .name("zone_deploy_mode")
            .value(zoneDeployMode.toString())
            .tenant(obTenantEntity.getName())
            .build();
        parameterOperator.setTenantParameter(input);
        tenantDaoManager.updateTenantZoneDeployMode(tenantId, zoneDeployMode);
        log.info("switch tenantId={} zone_deploy_mode from {} to {}",
            tenantId, originZoneDeployMode, zoneDeployMode);
    }

    /**
     * Reads system_time_zone through the accessor. A missing or blank value fails with the
     * parameter-not-found error instead of returning a default zone.
     */
    private ZoneId getTenantSystemTimeZone(ObAccessor obAccessor) {
        ObTenantVariable systemTimeZone = obAccessor.variable().showVariables(List.of(TENANT_SYSTEM_TIME_ZONE)).stream()
            .findFirst()
            .orElseThrow(
                () -> ExceptionUtils.newException(ErrorCodes.OB_TENANT_PARAMETER_NOT_FOUND, TENANT_SYSTEM_TIME_ZONE));

        String tzValue = systemTimeZone.getValue();
        if (tzValue == null || tzValue.isBlank()) {
            throw ExceptionUtils.newException(ErrorCodes.OB_TENANT_PARAMETER_NOT_FOUND, TENANT_SYSTEM_TIME_ZONE);
        }
        // 将 ±H:MM 格式的小时补零为 ±0H:MM，例如 "+8:00" -> "+08:00"
        tzValue = tzValue.replaceAll("^([+-])(\\d{1}):([0-5]\\d)$", "$10$2:$3");
        // Besides padded offsets, ZoneId.of also accepts named zones, which the regex above leaves
        // unchanged.
        return ZoneId.of(tzValue);
    }

}
