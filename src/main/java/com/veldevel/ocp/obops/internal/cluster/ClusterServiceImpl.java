/*
 * Serves OB cluster records kept in the management metadata database: it lists, filters and pages
 * them, builds detailed views that mix stored metadata with live cluster data, and creates or
 * deletes cluster records with their zones, servers, tenants and related settings. List requests
 * go through listAllClusters. It reads local overviews, applies permission, ID, tag, status and
 * name filters, and in multi-cluster mode appends remote clusters. It then groups clusters by name
 * into primary and standby entries, and listClusters0 sorts, pages and fills host and IDC details
 * for the page. Detail requests start at getBasicClusterInfo and getClusterInfo, and
 * getClusterSummary and getClusterTopo extend them with further attach steps. Many attach steps
 * log a warning and carry on when they fail. Creation and deletion write only metadata, plus
 * events for listeners.
 */
package com.veldevel.ocp.obops.internal.cluster;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.veldevel.backup.core.obsdk.model.ObDataBackupTask;
import com.veldevel.backup.core.obsdk.model.ObLogBackupTask;
import com.veldevel.ocp.ai.ScenarioAnalyzer;
import com.veldevel.ocp.alarm.AlarmSummaryService;
import com.veldevel.ocp.alarm.constants.SummaryGroupBy;
import com.veldevel.ocp.alarm.model.AlarmSummaryQueryParams;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.binlog.BinlogClusterMetadbHelper;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.pagination.PaginatedResult;
import com.veldevel.ocp.common.pagination.PaginationUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.configurl.model.RootServerInfo;
import com.veldevel.ocp.core.constant.OcpConstant;
import com.veldevel.ocp.core.constant.iam.ResourceType;
import com.veldevel.ocp.core.constant.ob.cluster.ClusterMode;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterOrigin;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.cluster.ObSyncStatus;
import com.veldevel.ocp.core.constant.parameter.ServiceType;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceGroupEntity;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.VpcEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterGroupEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverview;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObJvmEnvConfigEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObLicenseInfoEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerOverview;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantOverview;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneOverview;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterSqlAuditConfigRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObJvmEnvConfigRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObLicenseRepository;
import com.veldevel.ocp.core.metadb.repo.tag.TagResourceAction;
import com.veldevel.ocp.core.metadb.repo.tag.TagResourceType;
import com.veldevel.ocp.core.model.alarm.AlarmSummary;
import com.veldevel.ocp.core.model.host.HardwareConfig;
import com.veldevel.ocp.core.model.host.HostOverview;
import com.veldevel.ocp.core.model.host.Idc;
import com.veldevel.ocp.core.model.ob.RootServer;
import com.veldevel.ocp.core.model.obproxy.ObproxyCluster;
import com.veldevel.ocp.core.operation.status.model.StatusAnalysis;
import com.veldevel.ocp.core.property.HierarchyPropertyThreeLevelService;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.core.security.AuthorizationFacade;
import com.veldevel.ocp.core.security.organization.OrganizationResourceManager;
import com.veldevel.ocp.core.security.organization.OrganizationService;
import com.veldevel.ocp.core.security.util.ResourceFilterHelper;
import com.veldevel.ocp.core.tag.TagHelper;
import com.veldevel.ocp.core.tag.TagService;
import com.veldevel.ocp.core.tag.model.Tag;
import com.veldevel.ocp.core.tag.model.TagResourceMapping;
import com.veldevel.ocp.core.tag.param.ResourceTagRequest;
import com.veldevel.ocp.core.task.engine.constants.ObOperationTaskType;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.constants.TaskType;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.logservice.LogServiceClusterService;
import com.veldevel.ocp.logservice.model.LogServiceCluster;
import com.veldevel.ocp.obops.arbitration.ArbitrationOperationHandler;
import com.veldevel.ocp.obops.arbitration.model.ArbitrationServiceGroup;
import com.veldevel.ocp.obops.arbitration.model.ArbitrationServiceInfo;
import com.veldevel.ocp.obops.arbitration.model.RelatedCluster;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterGroupService;
import com.veldevel.ocp.obops.cluster.ClusterService;
import com.veldevel.ocp.obops.cluster.event.DeleteClusterEvent;
import com.veldevel.ocp.obops.cluster.helper.ClusterOperationUtils;
import com.veldevel.ocp.obops.cluster.helper.ClusterValidateUtils;
import com.veldevel.ocp.obops.cluster.model.Cluster;
import com.veldevel.ocp.obops.cluster.model.ClusterAlarmSummaries;
import com.veldevel.ocp.obops.cluster.model.ClusterAttributes;
import com.veldevel.ocp.obops.cluster.model.ClusterDivisionInfo;
import com.veldevel.ocp.obops.cluster.model.ClusterInfo;
import com.veldevel.ocp.obops.cluster.model.ClusterStatusPromptPayload;
import com.veldevel.ocp.obops.cluster.model.JvmEnvConfigInfo;
import com.veldevel.ocp.obops.cluster.model.LogserviceRef;
import com.veldevel.ocp.obops.cluster.model.ObjectStorageRef;
import com.veldevel.ocp.obops.cluster.model.OcpMetaCluster;
import com.veldevel.ocp.obops.cluster.model.WithRemote;
import com.veldevel.ocp.obops.cluster.param.ListClusterParam;
import com.veldevel.ocp.obops.cluster.param.ObClusterStatusAnalyzeParam;
import com.veldevel.ocp.obops.cluster.param.ObStartupParameters;
import com.veldevel.ocp.obops.cluster.param.QueryServerParam;
import com.veldevel.ocp.obops.cluster.util.ClusterMapper;
import com.veldevel.ocp.obops.cluster.util.ClusterModelMapper;
import com.veldevel.ocp.obops.cluster.util.ServerMapper;
import com.veldevel.ocp.obops.cluster.util.ZoneMapper;
import com.veldevel.ocp.obops.common.model.ClusterPerformanceConfig;
import com.veldevel.ocp.obops.common.model.PerformanceStats;
import com.veldevel.ocp.obops.common.model.Server;
import com.veldevel.ocp.obops.common.model.Zone;
import com.veldevel.ocp.obops.internal.arbitration.helper.ArbitrationOperationUtils;
import com.veldevel.ocp.obops.internal.cluster.holder.ClusterInfoCacheHolder;
import com.veldevel.ocp.obops.internal.database.DbPrivilegeChecker;
import com.veldevel.ocp.obops.internal.diag.ObOperationTaskFinder;
import com.veldevel.ocp.obops.internal.diag.ObStatusAnalyzeService;
import com.veldevel.ocp.obops.internal.resource.ClusterResourceServiceImpl;
import com.veldevel.ocp.obops.internal.resource.ClusterResourceStatServiceImpl;
import com.veldevel.ocp.obops.parameter.ClusterParameterService;
import com.veldevel.ocp.obops.parameter.model.ObParameterValue;
import com.veldevel.ocp.obops.parameter.model.cluster.ClusterParameter;
import com.veldevel.ocp.obops.resource.model.ClusterResourceStats;
import com.veldevel.ocp.obops.resource.model.ServerResourceStats;
import com.veldevel.ocp.obops.tenant.DeadLockService;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.TenantDataDiskQuotaService;
import com.veldevel.ocp.obops.tenant.TenantOperatorHelper;
import com.veldevel.ocp.obops.tenant.TenantResourceCacheService;
import com.veldevel.ocp.obops.tenant.TenantWhitelistService;
import com.veldevel.ocp.obops.tenant.event.DeleteTenantEvent;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.obops.tenant.model.TenantInfo;
import com.veldevel.ocp.obops.tenant.model.TenantResource;
import com.veldevel.ocp.obops.tenant.model.TenantZone;
import com.veldevel.ocp.obops.tenant.util.TenantValidateUtils;
import com.veldevel.ocp.obops.util.TenantUtils;
import com.veldevel.ocp.obproxyops.ObproxyService;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.enums.ObArbitrationStatus;
import com.veldevel.ocp.obsdk.enums.SwitchOverStatus;
import com.veldevel.ocp.obsdk.operator.ArbitrationOperator;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.ObOperators;
import com.veldevel.ocp.obsdk.operator.arbitration.model.ObLogStream;
import com.veldevel.ocp.obsdk.operator.arbitration.model.ObServerArbitrationStatus;
import com.veldevel.ocp.obsdk.operator.cluster.dto.OcpAlarmMViewRefreshDelayDTO;
import com.veldevel.ocp.obsdk.operator.cluster.dto.OcpAlarmMViewRefreshResultDTO;
import com.veldevel.ocp.obsdk.operator.cluster.dto.OcpAlarmSessionKillResult;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObStandbyStatus;
import com.veldevel.ocp.obsdk.operator.cluster.model.SwitchOverInfo;
import com.veldevel.ocp.obsdk.operator.resource.model.ObUnit;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.helper.JvmEnvServiceHelper;
import com.veldevel.ocp.service.helper.ObLicenseConvertHelper;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import com.veldevel.ocp.service.ob.obsdk.factory.UserSysRootObOperatorFactory;
import com.veldevel.ocp.service.parameter.ConfigParameterService;
import com.veldevel.ocp.service.task.TaskService;
import com.veldevel.ocp.service.task.business.cluster.helper.ObCommonUtils;
import com.veldevel.ocp.service.task.model.BasicTaskInstance;
import com.veldevel.ocp.service.task.param.TaskInstanceQueryParam;
import com.veldevel.ocp.service.task.util.Beans;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import reactor.core.publisher.Flux;

@Slf4j
@Service
public class ClusterServiceImpl implements ClusterService {

    /**
     * Statuses that updateClusterStatus accepts in two places: as the requested new status and as
     * the status the cluster must already have. A request string that parses to null or to any
     * other status is rejected.
     */
    private static List<ObClusterStatus> MODIFIABLE_STATUS = Arrays.asList(
        ObClusterStatus.RUNNING,
        ObClusterStatus.OPERATING);

    /**
     * Parameter names read by getPerfConfig. A flag counts as enabled when any current value of
     * its parameter parses as true; Boolean.parseBoolean ignores case, so "TRUE" also counts.
     */
    private static final String ENABLE_PERF_EVENT = "enable_perf_event";
    private static final String ENABLE_SQL_AUDIT = "enable_sql_audit";

    @Autowired
    private ObproxyService obproxyService;
    @Autowired
    private TenantDaoManager tenantDaoManager;
    @Autowired
    private TenantDataDiskQuotaService tenantDataDiskQuotaService;
    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private PropertyManager propertyManager;
    @Autowired
    private AuthenticationFacade authenticationFacade;
    @Autowired
    private ClusterMetaInfoService clusterMetaInfoService;
    @Autowired
    private ClusterResourceStatServiceImpl clusterResourceStatService;
    @Autowired
    private ClusterGroupService clusterGroupService;
    @Autowired
    private ClusterParameterInfoService clusterParameterInfoService;
    @Autowired
    private DeadLockService deadLockService;
    @Autowired
    private OrganizationService organizationService;
    @Autowired
    private TaskService taskService;
    @Autowired
    private SystemObOperatorFactory systemObOperatorFactory;
    @Autowired
    private UserSysRootObOperatorFactory userSysRootObOperatorFactory;
    @Autowired
    private AuthorizationFacade authorizationFacade;
    @Autowired
    private AlarmSummaryService alarmSummaryService;
    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;
    @Autowired
    private PropertyService propertyService;
    @Autowired
    private HierarchyPropertyThreeLevelService hierarchyPropertyThreeLevelService;
    /**
     * Handles clusters that other OCP clusters manage. Every call to it in this class is guarded
     * by isMultiClusterModeEnabled, so with that mode off only local metadata is used.
     */
    @Autowired
    private McObClusterAdapterImpl mcObClusterAdapter;
    @Autowired
    private OcpClusterProperty ocpClusterProperty;
    @Autowired
    private ClusterParameterService clusterParameterService;
    @Autowired
    private TenantWhitelistService tenantWhitelistService;
    /**
     * Source of cached OB-side data: units, transport info, sync status and standby status are
     * read through it rather than queried live in this class.
     */
    @Autowired
    private ClusterInfoCacheHolder clusterInfoCacheHolder;
    @Autowired
    private ClusterResourceServiceImpl clusterResourceService;
    @Autowired
    private ClusterMetricService clusterMetricService;
    @Autowired
    private DbPrivilegeChecker dbPrivilegeChecker;
    @Autowired
    private TenantResourceCacheService tenantResourceCacheService;
    @Autowired
    private HostOperationService hostOperationService;
    @Autowired
    private ArbitrationOperationHandler arbitrationOperationHandler;
    @Autowired
    private ObOperationTaskFinder obOperationTaskFinder;
    @Autowired
    private ObStatusAnalyzeService obStatusAnalyzeService;
    @Autowired
    private TagService tagService;
    @Autowired
    private ConfigParameterService configParameterService;
    @Autowired
    private TenantOperatorHelper tenantOperatorHelper;
    @Autowired
    private ObAccessorFactory obAccessorFactory;
    @Autowired
    private UserObOperatorFactory userObOperatorFactory;
    @Autowired
    private OrganizationResourceManager organizationResourceManager;
    @Autowired
    private ResourceFilterHelper resourceFilterHelper;
    @Resource
    private ArbitrationServiceRepository arbitrationServiceRepository;
    @Autowired
    private BinlogClusterMetadbHelper binlogClusterMetadbHelper;
    @Autowired
    private ObLicenseRepository obLicenseRepository;
    @Autowired
    private ScenarioAnalyzer scenarioAnalyzer;
    @Autowired
    private ObClusterSqlAuditConfigRepository obClusterSqlAuditConfigRepository;
    @Autowired
    private ObJvmEnvConfigRepository obJvmEnvConfigRepository;
    @Autowired
    private LogServiceClusterService logServiceClusterService;

    /**
     * The plain list: no resource stats, running-task IDs, status analysis or license info. The
     * page wraps the sliced entries together with the total counted before paging.
     */
    public Page<ClusterInfo> listClusters(ListClusterParam param, Pageable pageable) {
        PaginatedResult<ClusterInfo> result = listClusters0(param, pageable, false);
        return new PageImpl<>(result.getList(), pageable, result.getTotalElements());
    }

    /**
     * Resource stats are attached before sorting and paging, unlike listClusters. Task,
     * status-analysis and license details are added only to entries on the returned page.
     */
    public Page<ClusterInfo> listClustersView(ListClusterParam param, Pageable pageable) {
        PaginatedResult<ClusterInfo> result = listClusters0(param, pageable, true);

        List<ClusterInfo> clustersInfo = result.getList();
        // In multi-cluster mode only entries managed by the current OCP cluster get the extra
        // details. Each entry's getOcpCluster() is dereferenced here without a null check, so
        // every listed entry must carry its OCP cluster.
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            Long currentOcpId = Beans.ocpClusterManager().getCurrentOcpClusterId();
            clustersInfo = clustersInfo.stream().filter(c -> c.getOcpCluster().getId().equals(currentOcpId))
                .collect(Collectors.toList());
        }

        // These attach calls change the ClusterInfo objects in place. The filtered list holds the
        // same objects as the page list, so the details show up in the page built below.
        for (ClusterInfo clusterInfo : clustersInfo) {
            attachOperatingTaskInfo(clusterInfo);
            attachStatusAnalysis(clusterInfo);
            attachObLicenseInfo(clusterInfo);
        }

        return new PageImpl<>(result.getList(), pageable, result.getTotalElements());
    }

    /**
     * Same flow as listClustersView, but it attaches cgroup and overselling settings and the
     * OBProxy clusters instead of license info. The same current-OCP restriction applies in
     * multi-cluster mode.
     */
    public Page<ClusterInfo> listClustersViewForReportCenter(ListClusterParam param, Pageable pageable) {
        PaginatedResult<ClusterInfo> result = listClusters0(param, pageable, true);
        List<ClusterInfo> clustersInfo = result.getList();
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            Long currentOcpId = Beans.ocpClusterManager().getCurrentOcpClusterId();
            clustersInfo = clustersInfo.stream().filter(c -> c.getOcpCluster().getId().equals(currentOcpId))
                .collect(Collectors.toList());
        }
        for (ClusterInfo clusterInfo : clustersInfo) {
            attachOperatingTaskInfo(clusterInfo);
            attachStatusAnalysis(clusterInfo);
            attachResourceConfig(clusterInfo);
            attachObproxyCluster(clusterInfo);
        }
        return new PageImpl<>(result.getList(), pageable, result.getTotalElements());
    }

    /**
     * Builds the whole filtered list, optionally attaches resource stats, sorts it, then cuts out
     * one page. Only entries on that page, and the standby clusters nested in them, get host and
     * IDC details. An unpaged request becomes page 0 with size Integer.MAX_VALUE, which holds
     * every entry.
     */
    private PaginatedResult<ClusterInfo> listClusters0(ListClusterParam param, Pageable pageable,
        boolean attachResourceStats) {
        List<ClusterInfo> allClusters = listAllClusters(param);

        if (attachResourceStats) {
            attachResourceStats(allClusters);
        }

        sortClusterInfo(allClusters, pageable.getSort());

        // The page number is passed as Pageable reports it, which is zero-based; the total in the
        // result counts every entry before slicing.
        PaginatedResult<ClusterInfo> result = PaginationUtils.paging(allClusters,
            pageable.isPaged() ? pageable.getPageNumber() : 0,
            pageable.isPaged() ? pageable.getPageSize() : Integer.MAX_VALUE);

        // The IDC and host maps are loaded once and shared by every infoCluster call in the loop,
        // instead of once per cluster as the one-argument infoCluster does.
        Map<Long, Idc> idcId2IdcMap = clusterMetaInfoService.allIdcId2IdcMap();

        List<ClusterInfo> clustersInfo = result.getList();

        Map<Long, HostOverview> hostId2HostMap = clusterMetaInfoService.allHostId2HostMap();
        for (ClusterInfo clusterInfo : clustersInfo) {
            infoCluster(clusterInfo, hostId2HostMap, idcId2IdcMap);
            // Standby clusters nested in a principal entry are separate Cluster objects, so they
            // are filled in their own right.
            for (Cluster standbyCluster : clusterInfo.getStandbyClusters()) {
                infoCluster(standbyCluster, hostId2HostMap, idcId2IdcMap);
            }
        }
        return result;
    }

    /**
     * Every local cluster plus every remote cluster in multi-cluster mode, with no CLUSTER:READ
     * check. The adapter is handed the local list to append to, and that same list is returned.
     */
    @Override
    public List<Cluster> listAllClustersWithoutAuthorization() {
        List<Cluster> allClusters = listLocalClusters();
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            mcObClusterAdapter.appendRemoteClusters(allClusters, WithRemote.ALL);
        }
        return allClusters;
    }

    /**
     * Local clusters are filtered by CLUSTER:READ before the RELATED remote clusters are appended,
     * so the appended remote clusters do not pass through that permission filter.
     */
    public List<Cluster> listOverviewClusters() {
        List<Cluster> allClusters = listLocalClusters();
        allClusters = resourceFilterHelper.getAccessibleResources("CLUSTER:READ", allClusters,
            Cluster::getId);
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            mcObClusterAdapter.appendRemoteClusters(allClusters, WithRemote.RELATED);
        }
        return allClusters;
    }

    /**
     * Uses the same filtered listing as the list pages, and groups alarm counts by level for each
     * resulting entry, standby entries included.
     */
    public List<ClusterAlarmSummaries> listClusterAlarmSummaries(ListClusterParam param) {
        List<ClusterInfo> clusters = listAllClusters(param);
        return getClusterAlarmSummaries(clusters, SummaryGroupBy.LEVEL);
    }

    /**
     * A single cluster's alarm counts are grouped by scope rather than by level.
     */
    public ClusterAlarmSummaries getClusterAlarmSummaries(Long clusterId) {
        Cluster cluster = nullSafeGetCluster(clusterId);
        return getClusterAlarmSummaries(cluster, SummaryGroupBy.SCOPE);
    }

    /**
     * Wraps the cluster in a one-element list and takes the first result. The list method returns
     * one entry per input cluster, in input order.
     */
    private ClusterAlarmSummaries getClusterAlarmSummaries(Cluster cluster, SummaryGroupBy groupBy) {
        return getClusterAlarmSummaries(Collections.singletonList(cluster), groupBy).get(0);
    }

    /**
     * Runs two batch queries over active and silenced alarms: one for the database app type with
     * no scope, and one for the log app type scoped to OCEANBASELOG. Log counts are merged into
     * the first map, then each cluster reads its list under a key that buildHostServiceName makes
     * from the cluster name and OB cluster ID. A cluster with no key in the map gets null
     * summaries.
     */
    private List<ClusterAlarmSummaries> getClusterAlarmSummaries(List<? extends Cluster> clusters,
        SummaryGroupBy groupBy) {
        Map<String, List<AlarmSummary>> cluster2Summaries = getOBClusterAlarmSummary(OcpAppType.OCEANBASE, null,
            clusters, groupBy);
        Map<String, List<AlarmSummary>> cluster2LogSummaries = getOBClusterAlarmSummary(OcpAppType.LOG,
            OcpAlarmScope.OCEANBASELOG, clusters, groupBy);

        // The merge changes the lists inside cluster2Summaries in place, so the lookups below
        // already include log alarms.
        mergeAlarmsOfClusters(cluster2Summaries, cluster2LogSummaries, groupBy);

        return clusters.stream().map(cluster -> {
            String key = ClusterOperationUtils.buildHostServiceName(cluster.getName(), cluster.getObClusterId());
            List<AlarmSummary> alarmSummaries = cluster2Summaries.get(key);
            ClusterAlarmSummaries result = new ClusterAlarmSummaries();
            result.setId(cluster.getId());
            result.setName(cluster.getName());
            result.setObClusterId(cluster.getObClusterId());
            result.setAlarmSummaries(alarmSummaries);
            return result;
        }).collect(Collectors.toList());
    }

    /**
     * Visits only the keys of the first map. Log alarms for a cluster that has no key in alarms1
     * are not carried over.
     */
    @VisibleForTesting
    void mergeAlarmsOfClusters(Map<String, List<AlarmSummary>> alarms1,
        Map<String, List<AlarmSummary>> alarms2,
        SummaryGroupBy groupBy) {
        for (String key : alarms1.keySet()) {
            mergeClusterAlarms(alarms1.get(key), alarms2.get(key), groupBy);
        }
    }

    /**
     * For each summary in alarms2, the first summary in alarms1 with the same level (LEVEL
     * grouping) or the same scope (any other grouping) has its count raised by that summary's
     * count; an unmatched summary is appended to alarms1. With LEVEL grouping, [A:2, B:1] merged
     * with [A:3, C:4] gives [A:5, B:1, C:4]. alarms1 must be a mutable list, since it is changed
     * in place.
     */
    @VisibleForTesting
    void mergeClusterAlarms(List<AlarmSummary> alarms1, List<AlarmSummary> alarms2, SummaryGroupBy groupBy) {
        for (AlarmSummary alarm : alarms2) {
            Optional<AlarmSummary> sameLevel = alarms1.stream()
                .filter(t -> SummaryGroupBy.LEVEL.equals(groupBy) ? t.getLevel().equals(alarm.getLevel())
                    : t.getScope().equals(alarm.getScope()))
                .findFirst();

            if (sameLevel.isPresent()) {
                // The matched summary object from alarms1 is updated. In the else branch the
                // alarms2 object itself is added by reference.
                sameLevel.get().setCount(sameLevel.get().getCount() + alarm.getCount());
            } else {
                alarms1.add(alarm);
            }
        }
    }

    /**
     * One query per cluster, filtered on cluster name and OB cluster ID as a string.
     * getObClusterId() is converted with toString(), so each cluster needs a non-null OB cluster
     * ID.
     */
    private Map<String, List<AlarmSummary>> getOBClusterAlarmSummary(OcpAppType appType, OcpAlarmScope scope,
        List<? extends Cluster> clusters, SummaryGroupBy groupBy) {
        List<AlarmSummaryQueryParams> paramsList = clusters.stream().map(cluster -> {
            AlarmSummaryQueryParams params = new AlarmSummaryQueryParams();
            params.setAppType(appType);
            params.setAlarmScope(scope);
            params.setObClusterName(cluster.getName());
            params.setObClusterId(cluster.getObClusterId().toString());
            params.setAlarmStatuses(Arrays.asList(OcpAlarmStatus.ACTIVE.toString(),
                OcpAlarmStatus.SILENCED.toString()));
            return params;
        }).collect(Collectors.toList());

        return alarmSummaryService.batchGetOBClusterAlarmSummaries(paramsList, groupBy);
    }

    /**
     * Sorts the entries as the request's Sort asks, then sorts the zones inside every entry by
     * ascending zone ID, so zone order is stable regardless of the cluster sort.
     */
    private void sortClusterInfo(List<ClusterInfo> clusters, Sort sort) {
        ClusterSortUtils.sortClusterInfo(clusters, sort);
        clusters.stream()
            .filter(c -> CollectionUtils.isNotEmpty(c.getZones()))
            .forEach(c -> c.getZones().sort(Comparator.comparing(Zone::getId)));
    }

    /**
     * Builds clusters from three flat overview queries. Servers are grouped under a key of cluster
     * ID and zone name, zones collect their servers by that key and are grouped by cluster ID, and
     * each cluster collects its zones by its own ID. For example, a server in cluster 7, zone z1
     * has the key "7 z1" and lands in zone z1 of cluster 7. Zones or clusters with no match get an
     * empty list.
     */
    private List<Cluster> listLocalClusters() {
        // The space keeps the cluster ID and the zone name apart in the key, so cluster 1 with
        // zone "2z" and cluster 12 with zone "z" give different keys.
        BiFunction<Long, String, String> tmpIdFunc = (aLong, s) -> aLong + " " + s;
        List<ObServerOverview> obServerOverviews = clusterDaoManager.allServerOverviews();
        Map<String, List<Server>> serverMap = obServerOverviews.stream()
            .map(Server::fromOverview).collect(Collectors.groupingBy(
                o -> tmpIdFunc.apply(o.getClusterId(), o.getZoneName())));

        List<ObZoneOverview> obZoneOverviews = clusterDaoManager.allZoneOverviews();
        // peek is used to set each zone's server list as the zone passes through the stream,
        // before the zones are grouped by cluster ID.
        Map<Long, List<Zone>> zoneMap = obZoneOverviews.stream().map(
                Zone::fromOverview).peek(zone -> zone.setServers(
                serverMap.getOrDefault(tmpIdFunc.apply(zone.getClusterId(), zone.getName()), Collections.emptyList())))
            .collect(Collectors.groupingBy(Zone::getClusterId));
        return clusterDaoManager.allClusterOverviews().stream()
            .map(ClusterMapper.INSTANCE::overviewToCluster)
            .peek(c -> c.setZones(zoneMap.getOrDefault(c.getId(), Collections.emptyList()))).collect(Collectors.toList());
    }

    /**
     * Filters run in this order: CLUSTER:READ permission, requested IDs, tags, then (in
     * multi-cluster mode) appending remote clusters, grouping by name, and status and name filters
     * on the grouped entries. Original-primary flags, tenants and tags are added last, and only to
     * entries that survived every filter.
     */
    private List<ClusterInfo> listAllClusters(ListClusterParam param) {
        String nameLike = param.getNameLike();
        List<ObClusterStatus> statuses = param.getStatuses();
        // An empty or missing status list gives an empty set, and matchStatus treats an empty set
        // as "no status filter".
        Set<ObClusterStatus> statusSet = CollectionUtils.isEmpty(statuses) ? Collections.emptySet()
            : Sets.newHashSet(statuses);

        List<Cluster> allClusters = listLocalClusters();
        allClusters = resourceFilterHelper.getAccessibleResources("CLUSTER:READ", allClusters,
            Cluster::getId);

        // The ID filter, like the tag filter below, only sees local clusters; remote clusters
        // appended later are not filtered by ID or tag.
        if (CollectionUtils.isNotEmpty(param.getClusterIdList())) {
            allClusters = allClusters.stream()
                .filter(cluster -> param.getClusterIdList().contains(cluster.getId()))
                .collect(Collectors.toList());
        }

        // A cluster is kept when any mapping for any of the given tags points to it, so the tags
        // act as OR: a cluster needs at least one of them.
        List<Long> tagIdList = param.getTagIdList();
        if (CollectionUtils.isNotEmpty(tagIdList)) {
            List<TagResourceMapping> mappings =
                tagService.findTagMappingByTagIdsAndResourceType(tagIdList, TagResourceType.OB_CLUSTER);
            List<Long> obClusterIds =
                mappings.stream().map(TagResourceMapping::getResourceId).collect(Collectors.toList());
            allClusters = allClusters.stream()
                .filter(cluster -> obClusterIds.contains(cluster.getId()))
                .collect(Collectors.toList());
        }

        // Local clusters first get the current OCP cluster attached, then remote clusters of the
        // requested WithRemote kind are appended to the same list.
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            mcObClusterAdapter.attachCurrentOcpCluster(allClusters);
            mcObClusterAdapter.appendRemoteClusters(allClusters, param.getWithRemote());
        }

        // Grouping by name puts a primary and its standbys, which share a cluster name, into one
        // group, which buildClusterInfoList then arranges.
        Map<String, List<Cluster>> allClusterMap =
            allClusters.stream().collect(Collectors.groupingBy(Cluster::getName));

        // When nameLike matches OcpConstant.IS_BATCH_QUERY, it is split on runs of commas and
        // whitespace and each name must match exactly: "c1, c2" splits into [c1, c2]. Otherwise
        // nameLike is a case-insensitive substring match, and an empty value matches every entry.
        Predicate<ClusterInfo> namePredicate = clusterInfo -> {
            if (OcpConstant.IS_BATCH_QUERY.test(nameLike)) {
                return nameIn(clusterInfo, Arrays.asList(nameLike.split("(,|\\s)+")));
            }
            return matchName(clusterInfo, nameLike);
        };

        // The status and name filters test the top-level entries. Standby clusters nested inside a
        // principal entry are not filtered, although each standby is also tested as its own
        // top-level entry.
        List<ClusterInfo> clusterInfoList = allClusterMap.values()
            .stream()
            .map(this::buildClusterInfoList)
            .flatMap(Collection::stream)
            .filter(clusterInfo -> matchStatus(clusterInfo, statusSet))
            .filter(namePredicate)
            .collect(Collectors.toList());

        attachOriginalPrimary(clusterInfoList);
        // Tenants are attached before tags, so attachTags below tags the tenant lists built here.
        attachTenantsInfo(clusterInfoList);
        attachTags(clusterInfoList);
        return clusterInfoList;
    }

    /**
     * Loads every tenant overview in one query and groups them by cluster ID. Local entries get
     * TenantInfo objects that hold only ID and name. In multi-cluster mode, entries of other OCP
     * clusters are skipped and keep whatever tenants they already had. A failure anywhere is
     * logged, and entries not yet reached keep their previous tenants.
     */
    private void attachTenantsInfo(List<ClusterInfo> clusterInfoList) {
        try {
            List<ObTenantOverview> obTenantEntities = tenantDaoManager.listAllTenantOverview();
            Map<Long, List<ObTenantOverview>> tenantsByClusterId = obTenantEntities.stream()
                .collect(Collectors.groupingBy(ObTenantOverview::getClusterId));
            Long currentOcpId = ocpClusterProperty.isMultiClusterModeEnabled()
                ? Beans.ocpClusterManager().getCurrentOcpClusterId() : null;
            for (ClusterInfo clusterInfo : clusterInfoList) {
                // Entries without an OCP cluster are not skipped and get local tenants.
                if (currentOcpId != null && clusterInfo.getOcpCluster() != null
                    && !clusterInfo.getOcpCluster().getId().equals(currentOcpId)) {
                    continue;
                }
                List<ObTenantOverview> relatedTenantEntities = tenantsByClusterId
                    .getOrDefault(clusterInfo.getId(), Collections.emptyList());
                List<TenantInfo> collect =
                    relatedTenantEntities.stream().map(this::convertToTenantInfo).collect(Collectors.toList());
                clusterInfo.setTenants(collect);
            }
        } catch (Exception e) {
            log.warn("Fail to attach tenants info", e);
        }
    }

    private TenantInfo convertToTenantInfo(ObTenantOverview entity) {
        TenantInfo tenantInfo = new TenantInfo();
        tenantInfo.setId(entity.getId());
        tenantInfo.setName(entity.getName());
        return tenantInfo;
    }

    /**
     * Single-entry form used by getBasicClusterInfo.
     */
    private void attachTags(ClusterInfo clusterInfo) {
        attachTags(Arrays.asList(clusterInfo));
    }

    /**
     * Looks up tags for all cluster IDs in one call. When no cluster has any tag, the method
     * returns before reaching the tenants, so in that case tenant tags are not attached either. A
     * cluster with no mapping gets null tags rather than an empty list.
     */
    private void attachTags(List<ClusterInfo> clusterInfoList) {
        List<Long> clusterIds =
            clusterInfoList.stream().map(Cluster::getId).collect(Collectors.toList());

        List<TagResourceMapping> mappingList =
            tagService.findTagMappingByResourceIdAndType(clusterIds, TagResourceType.OB_CLUSTER);

        if (CollectionUtils.isEmpty(mappingList)) {
            return;
        }

        Map<Long, List<Tag>> resourceId2TagsMap = TagHelper.getResourceId2TagsMap(mappingList);

        for (ClusterInfo clusterInfo : clusterInfoList) {
            List<Tag> tags = resourceId2TagsMap.get(clusterInfo.getId());
            clusterInfo.setTags(tags);

            // Tenant tags are looked up per cluster, so there is one tag query for each cluster
            // that has a tenant list.
            if (clusterInfo.getTenants() != null) {
                attachTenantTags(clusterInfo.getTenants());
            }
        }
    }

    /**
     * One lookup for all the given tenant IDs; a tenant with no mapping gets null tags.
     */
    private void attachTenantTags(List<TenantInfo> tenants) {
        List<Long> tenantIds =
            tenants.stream().map(Tenant::getId).collect(Collectors.toList());
        List<TagResourceMapping> mappingList =
            tagService.findTagMappingByResourceIdAndType(tenantIds, TagResourceType.OB_TENANT);
        if (CollectionUtils.isEmpty(mappingList)) {
            return;
        }
        Map<Long, List<Tag>> resourceId2TagsMap = TagHelper.getResourceId2TagsMap(mappingList);
        for (Tenant tenant : tenants) {
            List<Tag> tags = resourceId2TagsMap.get(tenant.getId());
            tenant.setTags(tags);
        }
    }

    /**
     * Arranges one name group. Clusters with sync status DISABLED_WITH_READ_ONLY are taken out
     * first and appended last as plain entries without standbys. Among the rest, the first cluster
     * that isPrimaryCluster accepts becomes the principal and carries all the others as standbys,
     * and each of the others also appears as its own entry without standbys. Primary P with
     * standbys S1 and S2 gives [P{S1,S2}, S1, S2]. With no primary, every cluster becomes its own
     * entry.
     */
    private List<ClusterInfo> buildClusterInfoList(List<Cluster> clusters) {
        List<Cluster> readOnlyClusters = clusters.stream()
            .filter(cluster -> cluster.getSyncStatus().equals(ObSyncStatus.DISABLED_WITH_READ_ONLY))
            .collect(Collectors.toList());
        // Removes the read-only clusters from the group list itself, which is the list stored in
        // the grouping map.
        clusters.removeAll(readOnlyClusters);
        Optional<Cluster> optional = findExactPrimaryCluster(clusters);
        List<ClusterInfo> resList = Lists.newArrayList();
        if (optional.isPresent()) {
            Cluster primaryCluster = optional.get();
            // subtract removes one occurrence of the primary and keeps the rest in their original
            // order; buildPrincipalClusterInfo sorts them afterwards.
            List<Cluster> standbyClusters = ListUtils.subtract(clusters, Collections.singletonList(primaryCluster));
            resList.add(buildPrincipalClusterInfo(primaryCluster, standbyClusters));
            resList.addAll(standbyClusters.stream().map(
                    t -> buildPrincipalClusterInfo(t, Collections.emptyList()))
                .collect(Collectors.toList()));
        } else {
            resList.addAll(clusters.stream().map(
                    t -> buildPrincipalClusterInfo(t, Collections.emptyList()))
                .collect(Collectors.toList()));
        }
        resList.addAll(readOnlyClusters.stream().map(ClusterInfo::fromCluster).collect(Collectors.toList()));
        return resList;
    }

    /**
     * When several clusters qualify, the first in list order wins.
     */
    private Optional<Cluster> findExactPrimaryCluster(List<Cluster> overviews) {
        List<Cluster> primaryClusters = overviews.stream()
            .filter(isPrimaryCluster())
            .collect(Collectors.toList());

        return primaryClusters.size() > 0 ? Optional.of(primaryClusters.get(0)) : Optional.empty();
    }

    /**
     * A cluster counts as primary when its sync status is VALID and it is either of type PRIMARY
     * or in SWITCHOVER or FAILOVER status. A standby in the middle of a switchover can therefore
     * lead its group.
     */
    private Predicate<Cluster> isPrimaryCluster() {
        return cluster -> (ObClusterType.PRIMARY.equals(cluster.getType())
            || ObClusterStatus.SWITCHOVER.equals(cluster.getStatus())
            || ObClusterStatus.FAILOVER.equals(cluster.getStatus()))
            && ObSyncStatus.VALID.equals(cluster.getSyncStatus());
    }

    private boolean matchStatus(ClusterInfo clusterInfo, Set<ObClusterStatus> statusSet) {
        return statusSet.isEmpty() || statusSet.contains(clusterInfo.getStatus());
    }

    private boolean matchName(ClusterInfo clusterInfo, String nameLike) {
        return StringUtils.isEmpty(nameLike) || StringUtils.containsIgnoreCase(clusterInfo.getName(), nameLike);
    }

    private boolean nameIn(ClusterInfo clusterInfo, List<String> names) {
        return CollectionUtils.isEmpty(names) || names.contains(clusterInfo.getName());
    }

    /**
     * ClusterInfo.fromCluster creates the principal entry. Its standbys are sorted by ascending OB
     * cluster ID, so IDs 3, 1, 2 appear as 1, 2, 3.
     */
    private ClusterInfo buildPrincipalClusterInfo(Cluster principalCluster, List<Cluster> standbyClusters) {
        ClusterInfo principal = ClusterInfo.fromCluster(principalCluster);
        List<Cluster> standbys = standbyClusters.stream()
            .sorted(Comparator.comparing(Cluster::getObClusterId))
            .collect(Collectors.toList());
        principal.setStandbyClusters(standbys);
        return principal;
    }

    @Override
    @Transactional
    public ClusterInfo getClusterInfo(Long id) {
        ObClusterOverview entity = clusterDaoManager.nullSafeGetClusterOverview(id);
        // Both branches build the basic info; the early return only skips the live enrichment
        // below.
        if (!entity.getStatus().canBeConnected() || entity.getStatus().isUnavailable()) {
            return getBasicClusterInfo(id);
        }
        ClusterInfo clusterInfo = getBasicClusterInfo(id);
        try {
            // A config URL failure is logged without the exception, and the remaining steps still
            // run.
            attachConfigUrl(clusterInfo);
        } catch (Exception e) {
            log.warn("Fail to attach config url to cluster, cluster id:{}", id);
        }

        if (ObSdkUtils.versionBefore(entity.getObVersion(), "4.0.0.0")) {
            attachPrimaryStandbyInfo(clusterInfo);
        }

        if (ObSdkUtils.versionAfter(entity.getObVersion(), "4.2.0.0")) {
            tenantOperatorHelper.attachPrimaryStandbyTenantInfo(clusterInfo.getTenants(), true);
        }
        // Tenant zones are attached before filterUnauthorizedResources, so zones are also computed
        // for tenants that the filter then removes.
        attachOraclePrivilegeInfo(clusterInfo);
        attachTenantZones(clusterInfo);
        attachDeadlockDetectorStatus(clusterInfo);
        attachResourceConfig(clusterInfo);
        // Removes tenants, and any OBProxy clusters already present, that the user may not read.
        // attachObproxyCluster is not called on this path, so only an OBProxy list already set on
        // the object is filtered.
        filterUnauthorizedResources(clusterInfo);
        attachObArbitrationStatus(clusterInfo);
        attachArbitrationServiceGroup(clusterInfo);
        return clusterInfo;
    }

    /**
     * Of all license records for the cluster, the one with the latest import time is converted and
     * set. No records leaves the field as it was, and any failure is only logged.
     */
    private void attachObLicenseInfo(Cluster cluster) {
        try {
            List<ObLicenseInfoEntity> licenseInfoEntities = obLicenseRepository
                .findAllByClusterIdIn(Collections.singletonList(cluster.getId()));
            if (CollectionUtils.isNotEmpty(licenseInfoEntities)) {
                licenseInfoEntities.stream().max(Comparator.comparing(ObLicenseInfoEntity::getImportTime))
                    .map(ObLicenseConvertHelper::convertToDto).ifPresent(cluster::setObLicenseInfo);
            }
        } catch (Exception e) {
            log.warn("Fail to attach license info", e);
        }
    }

    /**
     * Sets the JVM environment config only when a record exists for the cluster; failures are
     * logged with the cluster ID.
     */
    private void attachJvmEnvConfig(Cluster cluster) {
        try {
            Optional<ObJvmEnvConfigEntity> jvmEnvConfigEntity =
                obJvmEnvConfigRepository.findByClusterId(cluster.getId());
            if (jvmEnvConfigEntity.isPresent()) {
                JvmEnvConfigInfo jvmEnvConfigInfo = convertToJvmEnvConfigInfo(jvmEnvConfigEntity.get(),
                    cluster.getStatus());
                cluster.setJvmEnvConfig(jvmEnvConfigInfo);
            }
        } catch (Exception e) {
            log.warn("Fail to attach JVM environment config for cluster {}", cluster.getId(), e);
        }
    }

    /**
     * The status comes from a helper that uses the cluster ID and cluster status, and is set only
     * when the helper returns a value. The other fields are copied from the stored record.
     */
    private JvmEnvConfigInfo convertToJvmEnvConfigInfo(ObJvmEnvConfigEntity entity,
        ObClusterStatus clusterStatus) {
        JvmEnvConfigInfo jvmEnvConfigInfo = new JvmEnvConfigInfo();
        String jvmEnvStatus = JvmEnvServiceHelper.getJvmEnvStatus(entity.getClusterId(), clusterStatus);
        if (jvmEnvStatus != null) {
            jvmEnvConfigInfo.setJvmEnvStatus(jvmEnvStatus);
        }
        jvmEnvConfigInfo.setJvmEnvServices(entity.getJvmEnvServices());
        jvmEnvConfigInfo.setMaxJvmMemoryGiB(entity.getMaxJvmMemoryGib());
        jvmEnvConfigInfo.setJavaHomePath(entity.getJavaHomePath());
        return jvmEnvConfigInfo;
    }

    /**
     * Reloads the cluster entity and, when an arbitration service is linked, builds the group
     * model from that service's group plus every service entity stored for the group.
     */
    private void attachArbitrationServiceGroup(ClusterInfo clusterInfo) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterInfo.getId());
        if (cluster.getArbitrationService() == null) {
            return;
        }
        ArbitrationServiceEntity arbitration = cluster.getArbitrationService();
        ArbitrationServiceGroupEntity groupEntity = arbitration.getArbitrationServiceGroup();
        List<ArbitrationServiceEntity> serviceEntities = arbitrationServiceRepository
            .findByArbitrationServiceGroup(groupEntity);
        ArbitrationServiceGroup arbitrationServiceGroup = ArbitrationOperationUtils
            .mapToGroupModel(groupEntity, serviceEntities);
        clusterInfo.setArbitrationServiceGroup(arbitrationServiceGroup);
    }

    /**
     * Extends getClusterInfo with server and cluster stats, OBProxy clusters, running-task IDs,
     * status analysis, binlog metadb usage per tenant, license and JVM config.
     */
    @Override
    public ClusterInfo getClusterSummary(Long clusterId) {
        ClusterInfo clusterInfo = getClusterInfo(clusterId);
        // attachServerStats must run before attachClusterStats, because the partition count sums
        // the per-server stats that attachServerStats sets; in the other order the sum would use
        // no server stats and give 0.
        attachServerStats(clusterInfo);
        attachClusterStats(clusterInfo);
        attachObproxyCluster(clusterInfo);
        attachOperatingTaskInfo(clusterInfo);
        attachStatusAnalysis(clusterInfo);
        attachTenantBinlogMetaInfo(clusterInfo);
        attachObLicenseInfo(clusterInfo);
        attachJvmEnvConfig(clusterInfo);
        return clusterInfo;
    }

    /**
     * Adds performance stats to this cluster and, when it is a standby with a known primary, to
     * that primary cluster too.
     */
    public ClusterInfo getClusterTopo(Long clusterId) {
        ClusterInfo clusterInfo = getClusterInfo(clusterId);
        attachPerformance(clusterInfo);
        if (clusterInfo.getPrimaryCluster() != null) {
            attachPerformance(clusterInfo.getPrimaryCluster());
        }
        return clusterInfo;
    }

    /**
     * Runs only when arbitration service info is attached and the version is not before 4.2.0.0.
     * The cluster status starts as ACTIVE. Any server missing from the arbitration list, or listed
     * with a non-active status, is set INACTIVE and makes the cluster INACTIVE. Servers A, B, C
     * with list {A active, B inactive} leave A unchanged, set B and C INACTIVE, and set the
     * cluster INACTIVE. A cluster with no servers stays ACTIVE.
     */
    private void attachObArbitrationStatus(ClusterInfo cluster) {
        if (cluster.getArbitrationServiceInfo() == null
            || ObSdkUtils.versionBefore(cluster.getObVersion(), "4.2.0.0")) {
            return;
        }

        List<ObServerArbitrationStatus> arbitrationStatus =
            arbitrationOperationHandler.listObServerArbitrationStatus(cluster.getId());
        Map<String, ObServerArbitrationStatus> ip2Status =
            arbitrationStatus.stream().collect(Collectors.toMap(ObServerArbitrationStatus::getSvrIp, s -> s));
        List<Server> servers = cluster.getZones().stream()
            .flatMap(z -> z.getServers().stream())
            .collect(Collectors.toList());
        ObArbitrationStatus clusterArbitrationStatus = ObArbitrationStatus.ACTIVE;
        for (Server server : servers) {
            ObServerArbitrationStatus status;
            if ((status = ip2Status.get(server.getIp())) != null) {
                if (!status.getStatus().isActive()) {
                    server.setArbitrationStatus(ObArbitrationStatus.INACTIVE);
                    clusterArbitrationStatus = ObArbitrationStatus.INACTIVE;
                }
            } else {
                server.setArbitrationStatus(ObArbitrationStatus.INACTIVE);
                clusterArbitrationStatus = ObArbitrationStatus.INACTIVE;
            }
        }
        cluster.setObArbitrationStatus(clusterArbitrationStatus);
    }

    /**
     * Filters tenants by TENANT:READ and, when a list is present, OBProxy clusters by
     * OBPROXY:READ. A failure is logged without the exception, and the lists keep whatever state
     * they reached.
     */
    private void filterUnauthorizedResources(ClusterInfo clusterInfo) {
        try {

            List<TenantInfo> tenantAccessibleResources = resourceFilterHelper
                .getAccessibleResources("TENANT:READ", clusterInfo.getTenants(),
                    Tenant::getId);
            clusterInfo.setTenants(tenantAccessibleResources);
            if (clusterInfo.getObproxyClusters() != null) {
                filterObproxyClustersResource(clusterInfo);
            }
        } catch (Exception e) {
            log.warn("Fail to filter unauthorized resources, cluster id:{}", clusterInfo.getId());
        }
    }

    /**
     * Replaces the OBProxy list with the entries the current user may read, matched by OBProxy
     * cluster ID.
     */
    public void filterObproxyClustersResource(ClusterInfo clusterInfo) {
        List<ObproxyCluster> obProxyAccessibleResources = resourceFilterHelper
                .getAccessibleResources("OBPROXY:READ",
                        clusterInfo.getObproxyClusters(), ObproxyCluster::getId);
        clusterInfo.setObproxyClusters(obProxyAccessibleResources);
    }


    /**
     * Fetches stats for every local cluster in one call and indexes them by cluster ID; a
     * duplicate cluster ID makes toMap throw. Entries with no stats keep their previous value.
     */
    private void attachResourceStats(List<ClusterInfo> clusterInfoList) {
        List<ClusterResourceStats> statsList = clusterResourceStatService.allClustersResourceStats();
        Map<Long, ClusterResourceStats> clusterId2StatsMap = statsList.stream()
            .collect(Collectors.toMap(ClusterResourceStats::getClusterId, Function.identity()));
        for (ClusterInfo clusterInfo : clusterInfoList) {
            //only attach resource stats for clusters belongs to current ocp
            if (ocpClusterProperty.isMultiClusterModeEnabled()) {
                // The current OCP ID is fetched again for each entry. Entries of other OCP
                // clusters are skipped, while entries without an OCP cluster still get stats.
                Long currentOcpId = Beans.ocpClusterManager().getCurrentOcpClusterId();
                if (clusterInfo.getOcpCluster() != null && !clusterInfo.getOcpCluster()
                    .getId()
                    .equals(currentOcpId)) {
                    continue;
                }
            }
            ClusterResourceStats stats = clusterId2StatsMap.get(clusterInfo.getId());
            if (stats != null) {
                clusterInfo.setResourceStats(stats);
            }
        }
    }

    /**
     * Visits only nested standby lists. Each standby gets the flag set to true or false: true when
     * its type is still PRIMARY but its sync status is DISABLED and its status is ABANDONED.
     */
    private void attachOriginalPrimary(List<ClusterInfo> clusterInfoList) {
        for (ClusterInfo clusterInfo : clusterInfoList) {
            List<Cluster> standbyClusters = clusterInfo.getStandbyClusters();
            if (CollectionUtils.isEmpty(standbyClusters)) {
                continue;
            }
            for (Cluster cluster : standbyClusters) {
                cluster.setOriginalPrimary(ObClusterType.PRIMARY.equals(cluster.getType())
                    && ObSyncStatus.DISABLED.equals(cluster.getSyncStatus())
                    && ObClusterStatus.ABANDONED.equals(cluster.getStatus()));
            }
        }
    }

    /**
     * Runs the whole listAllClusters pipeline (tenants and tags included) for this name with every
     * remote cluster, then looks among the nested standbys for one with the same name and OB
     * cluster ID that has the flag set. Without a comma the name is a substring match, so "c1"
     * also returns "c10", and the exact-name filter below drops those.
     */
    private void attachOriginalPrimary(ClusterInfo clusterInfo) {
        ListClusterParam param = ListClusterParam.builder().nameLike(clusterInfo.getName())
            .withRemote(WithRemote.ALL)
            .build();
        List<ClusterInfo> allClusters = listAllClusters(param);
        List<Cluster> allStandbys =
            allClusters.stream().flatMap(cluster -> cluster.getStandbyClusters().stream())
                .collect(Collectors.toList());
        Optional<Cluster> optional = allStandbys.stream()
            .filter(c -> c.getName().equals(clusterInfo.getName()))
            .filter(c -> c.getObClusterId().equals(clusterInfo.getObClusterId()))
            .filter(Cluster::isOriginalPrimary)
            .findFirst();
        clusterInfo.setOriginalPrimary(optional.isPresent());
    }

    /**
     * Skipped before version 3.2.00. The flag is only ever set to true here, so a disabled
     * detector leaves the field at its current value.
     */
    private void attachDeadlockDetectorStatus(ClusterInfo clusterInfo) {
        if (ObSdkUtils.versionBefore(clusterInfo.getObVersion(), "3.2.00")) {
            return;
        }
        if (deadLockService.isDeadLockDetectionEnabled(clusterInfo.getId())) {
            clusterInfo.setDeadLockDetectionEnabled(true);
        }
    }

    /**
     * Sets two resource settings on the entry: whether cgroup is enabled and the overselling
     * factor.
     */
    private void attachResourceConfig(ClusterInfo clusterInfo) {
        Long clusterId = clusterInfo.getId();
        clusterInfo.setCgroupEnabled(clusterResourceService.getCgroupEnabled(clusterId, false));
        clusterInfo.setOversellingFactor(clusterResourceService.getOversellingFactor(clusterId));
    }

    /**
     * Reads all cluster parameters once. Each flag is set only when its parameter exists; a
     * missing parameter leaves the builder's default. A parameter with several current values
     * counts as enabled when any of them is true, so [false, TRUE] gives true.
     */
    @Override
    public ClusterPerformanceConfig getPerfConfig(Long clusterId) {
        ClusterPerformanceConfig.ClusterPerformanceConfigBuilder builder = ClusterPerformanceConfig.builder();
        List<ClusterParameter> clusterParameters = clusterParameterService.listParameters(clusterId);
        Optional<ClusterParameter> parameter =
            clusterParameters.stream().filter(p -> p.getName().equals(ENABLE_PERF_EVENT)).findFirst();
        parameter.ifPresent(
            p -> builder.perfEventEnabled(p.getCurrentValue().getValues().stream().anyMatch(Boolean::parseBoolean)));

        parameter = clusterParameters.stream().filter(p -> p.getName().equals(ENABLE_SQL_AUDIT)).findFirst();
        parameter.ifPresent(
            p -> builder.sqlAuditEnabled(p.getCurrentValue().getValues().stream().anyMatch(Boolean::parseBoolean)));

        return builder.build();
    }

    @Override
    public SwitchOverInfo getSwitchOverInfo(Long clusterId) {
        // Rejects IDs that are not positive before any connection is made.
        ExceptionUtils.illegalArgs(clusterId > 0, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, clusterId);
        try {
            ClusterOperator clusterOperator = systemObOperatorFactory.createClusterOperator(clusterId);
            return clusterOperator.getSwitchOverInfo();
        } catch (Exception ex) {
            log.error("[getSwitchOverInfo]:failed to get switchover info , clusterId;{} ,root reason:{}", clusterId,
                org.apache.commons.lang3.exception.ExceptionUtils.getRootCauseMessage(ex));
            SwitchOverInfo switchOverInfo = new SwitchOverInfo();
            switchOverInfo.setSwitchoverStatus(SwitchOverStatus.UNKNOWN.name());
            return switchOverInfo;
        }
    }

    /**
     * Builds the info from metadata, plus the object storage and log service references in
     * shared-storage mode. The enrichment steps share one try block, so the first failure skips
     * every step after it, and the result is returned with whatever was attached so far.
     */
    public ClusterInfo getBasicClusterInfo(Long id) {
        // get cluster from ocp meta db
        Cluster cluster = nullSafeGetCluster(id);
        attachObjectStorageRef(cluster);
        attachLogserviceRef(cluster);

        // get ClusterInfo from cluster model
        ClusterInfo clusterInfo = ClusterMapper.INSTANCE.clusterToClusterInfo(cluster);
        try {
            attachRelatedCluster(clusterInfo);
            // The original-primary check runs the full listing again and applies only to versions
            // before 4.0.0.0.
            if (ObSdkUtils.versionBefore(cluster.getObVersion(), "4.0.0.0")) {
                attachOriginalPrimary(clusterInfo);
            }
            // infoCluster sets the zone server counts that attachZoneTopo joins. With the order
            // reversed, those counts could be null, and Joiner throws on null parts.
            infoCluster(clusterInfo);
            attachZoneTopo(clusterInfo);
            attachArbitrationServiceInfo(clusterInfo);
            cluster.getZones().sort(Comparator.comparing(Zone::getId));
            attachTags(clusterInfo);
        } catch (Exception e) {
            log.warn("Fail to attach basic info, cluster id:{}", id);
        }
        return clusterInfo;
    }

    /**
     * Looks up a running operation task for the cluster, each of its zones and each server, one
     * finder call per object. An ID is set only when a task is found, so objects without a task
     * keep their current value.
     */
    private void attachOperatingTaskInfo(Cluster clusterInfo) {
        Optional<Long> operatingTask = obOperationTaskFinder.findOperatingTask(clusterInfo);
        operatingTask.ifPresent(clusterInfo::setOperatingTaskInstanceId);
        for (Zone zone : clusterInfo.getZones()) {
            Optional<Long> zoneOperatingTask = obOperationTaskFinder.findOperatingTask(zone);
            zoneOperatingTask.ifPresent(zone::setOperatingTaskInstanceId);
            for (Server server : zone.getServers()) {
                Optional<Long> serverOperatingTask = obOperationTaskFinder.findOperatingTask(server);
                serverOperatingTask.ifPresent(server::setOperatingTaskInstanceId);
            }
        }
    }

    /**
     * Same walk as attachOperatingTaskInfo: cluster, then every zone, then every server, each with
     * its own analysis call. A result is set only when the analysis returns one.
     */
    private void attachStatusAnalysis(Cluster clusterInfo) {
        Optional<StatusAnalysis> statusAnalysis = obStatusAnalyzeService.analyzeStatus(clusterInfo);
        statusAnalysis.ifPresent(clusterInfo::setStatusAnalysis);
        for (Zone zone : clusterInfo.getZones()) {
            Optional<StatusAnalysis> zoneStatusAnalysis = obStatusAnalyzeService.analyzeStatus(zone);
            zoneStatusAnalysis.ifPresent(zone::setStatusAnalysis);
            for (Server server : zone.getServers()) {
                Optional<StatusAnalysis> serverStatusAnalysis = obStatusAnalyzeService.analyzeStatus(server);
                serverStatusAnalysis.ifPresent(server::setStatusAnalysis);
            }
        }
    }

    private void attachArbitrationServiceInfo(ClusterInfo clusterInfo) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterInfo.getId());
        if (cluster.getArbitrationService() == null) {
            return;
        }

        ArbitrationServiceEntity arbitration = cluster.getArbitrationService();

        ArbitrationServiceInfo arbitrationService = ArbitrationOperationUtils.mapToModel(arbitration);
        attachArbitrationTenants(arbitrationService, cluster);
        clusterInfo.setArbitrationServiceInfo(arbitrationService);
        if (ObSdkUtils.versionAfter(cluster.getObVersion(), "4.2.0.0")) {
            return;
        }
        try {
            boolean exists = hostOperationService.processExists(arbitration.getHost().getId(), "observer",
                    arbitration.getSvrPort());
            clusterInfo.setObArbitrationStatus(exists ? ObArbitrationStatus.ACTIVE : ObArbitrationStatus.INACTIVE);
        } catch (Exception ex) {
            log.warn("Failed to get ob arbitration status of cluster:{}", clusterInfo.getName(), ex);
            clusterInfo.setObArbitrationStatus(ObArbitrationStatus.INACTIVE);
        }
    }

    /**
     * Fetches every degraded log stream of the cluster once, then finds this cluster among the
     * service's related clusters. For each tenant it adds an entry listing the distinct IDs of
     * that tenant's degraded log streams: streams (1002, 1), (1002, 1), (1002, 1001) give [1,
     * 1001] for tenant 1002. Nothing is added when the cluster is not among the related ones,
     * though the log streams are still queried.
     */
    private void attachArbitrationTenants(ArbitrationServiceInfo arbitrationService, ObClusterEntity cluster) {
        ArbitrationOperator arbitrationOperator = systemObOperatorFactory.createArbitrationOperator(cluster.getId());
        List<ObLogStream> logStreams = arbitrationOperator.listDegradedObLogStream();

        RelatedCluster relatedCluster = arbitrationService.getClusters().stream()
            .filter(c -> c.getId().equals(cluster.getId()))
            .findFirst()
            .orElse(null);

        if (relatedCluster != null) {
            for (ObTenantEntity tenantEntity : cluster.getTenants()) {
                RelatedCluster.RelatedTenant tenant = new RelatedCluster.RelatedTenant();
                tenant.setName(tenantEntity.getName());
                tenant.setArbitrationStatus(tenantEntity.getArbitrationStatus());
                tenant.setId(tenantEntity.getId());
                tenant.setObTenantId(tenantEntity.getObTenantId());

                List<Long> degradedLsIdList = logStreams.stream()
                    .filter(l -> l.getTenantId().equals(tenant.getObTenantId()))
                    .map(ObLogStream::getLsId)
                    .distinct()
                    .collect(Collectors.toList());
                tenant.setDegradedLsIdList(degradedLsIdList);

                // Tenants are appended to the related cluster's existing list, which must be
                // mutable.
                relatedCluster.getTenants().add(tenant);
            }
        }
    }

    /**
     * A PRIMARY cluster with VALID sync gets its local standbys, and in multi-cluster mode also
     * the remote ones. A STANDBY cluster gets its local primary, or in multi-cluster mode a remote
     * primary when there is no local one. getPrimaryCluster returns null when its lookup throws
     * OcpException. Clusters of any other kind or sync state get neither.
     */
    private void attachRelatedCluster(ClusterInfo clusterInfo) {
        String clusterName = clusterInfo.getName();
        if (ObClusterType.PRIMARY.equals(clusterInfo.getType()) && clusterInfo.getSyncStatus() == ObSyncStatus.VALID) {
            List<Cluster> standbyClusters = getStandbyClusters(clusterName);
            if (ocpClusterProperty.isMultiClusterModeEnabled()) {
                mcObClusterAdapter.attachCurrentOcpCluster(standbyClusters);
                List<Cluster> remoteClusters = mcObClusterAdapter.listRemoteStandbyClusters(clusterName);
                standbyClusters.addAll(remoteClusters);
            }
            clusterInfo.setStandbyClusters(standbyClusters);
        } else if (ObClusterType.STANDBY.equals(clusterInfo.getType())) {
            Cluster primaryCluster = getPrimaryCluster(clusterName);
            if (ocpClusterProperty.isMultiClusterModeEnabled()) {
                if (primaryCluster == null) {
                    primaryCluster = mcObClusterAdapter.getRemotePrimaryCluster(clusterName);
                } else {
                    mcObClusterAdapter.attachCurrentOcpCluster(primaryCluster);
                }
            }
            clusterInfo.setPrimaryCluster(primaryCluster);
        }
        // Local primary and standby entries get the current OCP cluster above; this line sets it
        // on the cluster itself.
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            mcObClusterAdapter.attachCurrentOcpCluster(clusterInfo);
        }
    }

    /**
     * Joins the zones' server counts in zone order with "-": three zones of 3, 3 and 2 servers
     * give "3-3-2". Zones are ordered as they are on the info object at this point.
     */
    private void attachZoneTopo(ClusterInfo clusterInfo) {
        List<Integer> countList = clusterInfo.getZones().stream()
            .map(Zone::getServerCount)
            .collect(Collectors.toList());
        clusterInfo.setZoneTopo(Joiner.on("-").join(countList));
    }

    /**
     * Lists OBProxy clusters by cluster name and OB cluster ID, then in multi-cluster mode appends
     * remote ones. A failure is logged with its root cause, and the same object is returned either
     * way.
     */
    public ClusterInfo attachObproxyCluster(ClusterInfo clusterInfo) {
        String clusterName = clusterInfo.getName();
        Long obClusterId = clusterInfo.getObClusterId();
        try {
            List<ObproxyCluster> obproxyClusters =
                obproxyService.listObproxyClustersWithoutObConnections(clusterName, obClusterId);
            clusterInfo.setObproxyClusters(obproxyClusters);
            if (ocpClusterProperty.isMultiClusterModeEnabled()) {
                mcObClusterAdapter.appendRemoteObProxyCluster(clusterInfo);
            }
        } catch (Exception ex) {
            log.warn("attach obproxy clusters failed, clusterName={}, obClusterId={}, cause={}",
                clusterName, obClusterId, org.apache.commons.lang3.exception.ExceptionUtils.getRootCauseMessage(ex));
        }
        return clusterInfo;
    }

    /**
     * Reads the whole binlog relation map once. Each tenant gets the names of binlog clusters that
     * use it as a metadb, or a new empty list when it has none.
     */
    private void attachTenantBinlogMetaInfo(ClusterInfo clusterInfo) {
        Map<Long, List<String>> binlogClusterMetadbRelation =
            binlogClusterMetadbHelper.listAllBinlogClusterMetadbRelation();
        clusterInfo.getTenants().forEach(tenant -> tenant.setBinlogClusterNamesUsingTenantAsMetadb(
            binlogClusterMetadbRelation.getOrDefault(tenant.getId(), new ArrayList<>())));
    }

    /**
     * Fetches per-server stats keyed by IP, fixes their unit counts, then adds each server's stats
     * into a zone total and each zone total into the cluster total. Servers without stats are left
     * out of the sums and keep their previous stats. A failure is logged, and objects filled
     * before it keep their new stats.
     */
    private Cluster attachPerformance(Cluster clusterInfo) {
        List<Zone> zones = clusterInfo.getZones();
        if (CollectionUtils.isEmpty(zones)) {
            return clusterInfo;
        }
        try {
            Map<String, PerformanceStats> server2PerfStatsMap =
                clusterMetricService.serverPerformanceStats(clusterInfo.getId());
            fixUnitNum(clusterInfo.getId(), server2PerfStatsMap);
            PerformanceStats clusterPerfStats = new PerformanceStats();
            for (Zone zone : zones) {
                PerformanceStats zonePerfStats = new PerformanceStats();
                for (Server server : zone.getServers()) {
                    // Servers are matched by IP only, so servers that share an IP get the same
                    // stats object.
                    PerformanceStats serverPerfStats = server2PerfStatsMap.get(server.getIp());
                    if (Objects.nonNull(serverPerfStats)) {
                        server.setPerformanceStats(serverPerfStats);
                        zonePerfStats.addFrom(serverPerfStats);
                    }
                }
                zone.setPerformanceStats(zonePerfStats);
                clusterPerfStats.addFrom(zonePerfStats);
            }
            clusterInfo.setPerformanceStats(clusterPerfStats);
        } catch (Exception e) {
            log.warn("query performance failed, message={}", e.getMessage());
        }
        return clusterInfo;
    }

    /**
     * Sets the unit count of each server in the stats map from the cached units; servers without units get 0.
     */
    private void fixUnitNum(Long clusterId, Map<String, PerformanceStats> server2PerfStatsMap) {
        // Failures are logged with their root cause, and the stats keep whatever unit counts they
        // had.
        try {
            List<ObUnit> allUnits = clusterInfoCacheHolder.getObUnits(clusterId);
            // Units on server A, A and B give {A: 2, B: 1}.
            Map<String, List<ObUnit>> serverIp2Units =
                allUnits.stream().collect(Collectors.groupingBy(ObUnit::getSvrIp));
            Map<String, Integer> severIp2UnitCount =
                serverIp2Units.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue()
                    .size()));
            severIp2UnitCount.forEach((serverIp, unitCount) -> {
                PerformanceStats performanceStats =
                    server2PerfStatsMap.computeIfAbsent(serverIp, t -> new PerformanceStats());
                performanceStats.setUnitNum(unitCount.doubleValue());
            });
            // The entries whose IP has no units are those left at 0.0 here; the counts set above
            // are not touched.
            server2PerfStatsMap.forEach((key, value) -> {
                if (null == severIp2UnitCount.get(key)) {
                    value.setUnitNum(0.0);
                }
            });
        } catch (Exception ex) {
            log.warn("failed to fix unit_num, clusterId={}, reason={}", clusterId,
                org.apache.commons.lang3.exception.ExceptionUtils.getRootCauseMessage(ex));
        }

    }

    /**
     * Reads the obconfig_url cluster parameter and takes one of its values. When the parameter is
     * missing, the config URL is left unset.
     */
    private ClusterInfo attachConfigUrl(ClusterInfo clusterInfo) {
        Optional<ObParameterValue> obParameterValue = clusterParameterInfoService
            .getClusterParameter(clusterInfo.getId(), "obconfig_url");
        obParameterValue.map(ObParameterValue::getOneValue)
            .ifPresent(clusterInfo::setConfigUrl);
        return clusterInfo;
    }

    /**
     * Sums the partition counts of all servers that have stats and sets the total, even when it is
     * 0. It depends on attachServerStats having run first.
     */
    private ClusterInfo attachClusterStats(ClusterInfo clusterInfo) {

        long partitionCount = 0;
        for (Zone zone : clusterInfo.getZones()) {
            for (Server server : zone.getServers()) {
                if (server.getStats() != null) {
                    partitionCount += server.getStats().getPartitionCount();
                }
            }
        }
        clusterInfo.setPartitionCount(partitionCount);

        return clusterInfo;
    }

    /**
     * Fetches resource stats for the cluster's servers and matches them by IP. Each server is
     * overwritten, so a server missing from the result gets null stats. On failure, including
     * duplicate IPs in the result, the root cause message is stored on the info object and logged.
     */
    private ClusterInfo attachServerStats(ClusterInfo clusterInfo) {
        List<Zone> zones = clusterInfo.getZones();
        if (CollectionUtils.isEmpty(zones)) {
            return clusterInfo;
        }
        try {
            List<ServerResourceStats> serverResourceAssignStatsList =
                clusterResourceStatService.serverStatsByCluster(clusterInfo.getId());
            Map<String, ServerResourceStats> ip2stats = serverResourceAssignStatsList.stream().collect(Collectors
                .toMap(ServerResourceStats::getIp, stat -> stat));
            for (Zone zone : zones) {
                for (Server server : zone.getServers()) {
                    server.setStats(ip2stats.get(server.getIp()));
                }
            }

        } catch (Exception ex) {
            String cause = org.apache.commons.lang3.exception.ExceptionUtils.getRootCauseMessage(ex);
            clusterInfo.setFailToQueryFromObReason(cause);
            log.warn("get server stats failed, cause={}", cause);
        }
        return clusterInfo;
    }

    /**
     * Reads the cluster from metadata and fills host, IDC, count and root server details before
     * returning its zones.
     */
    @Override
    public List<Zone> listZone(Long clusterId) {
        Cluster cluster = nullSafeGetCluster(clusterId);
        infoCluster(cluster);
        return cluster.getZones();
    }

    /**
     * Same fill as listZone, then flattens the servers of all zones and keeps those that match the
     * query.
     */
    @Override
    public List<Server> listServer(Long clusterId, QueryServerParam queryParam) {
        Cluster cluster = nullSafeGetCluster(clusterId);
        infoCluster(cluster);
        return cluster.getZones()
            .stream()
            .flatMap(zone -> zone.getServers().stream())
            .filter(server -> matchServer(server, queryParam))
            .collect(Collectors.toList());
    }

    /**
     * A null query matches every server. Each criterion that is blank matches anything; a
     * non-blank one needs a non-blank, exactly equal value, case included. A zone criterion of
     * "z1" matches a server in "z1" but not one in "Z1" or one with no zone name.
     */
    private boolean matchServer(Server server, QueryServerParam queryParam) {
        if (server == null) {
            return false;
        }
        if (queryParam == null) {
            return true;
        }
        boolean zoneMatched = matchCondition(queryParam.getZoneName(), server.getZoneName());
        boolean regionMatched = matchCondition(queryParam.getRegionName(), server.getRegionName());
        boolean idcMatched = matchCondition(queryParam.getIdcName(), server.getIdcName());
        return zoneMatched && regionMatched && idcMatched;
    }

    private boolean matchCondition(String expected, String actual) {
        if (StringUtils.isBlank(expected)) {
            return true;
        }
        if (StringUtils.isBlank(actual)) {
            return false;
        }
        return StringUtils.equals(expected, actual);
    }

    /**
     * Maps the stored entity straight to the model with no host, IDC or live data; what happens
     * when the ID is unknown is left to the DAO lookup.
     */
    public Cluster nullSafeGetCluster(Long id) {
        ObClusterEntity clusterEntity = clusterDaoManager.nullSafeGetCluster(id);
        return ClusterModelMapper.toDto(clusterEntity);
    }

    /**
     * Applies only in shared-storage mode. Builds a new reference from the path and performance
     * parameters found in the cluster attributes; without such attributes the cluster is left
     * unchanged.
     */
    void attachObjectStorageRef(Cluster cluster) {
        if (cluster.getClusterMode() != ClusterMode.DISTRIBUTED_SHARED_STORAGE) {
            return;
        }
        if (cluster.getAttributes() != null && cluster.getAttributes().getObjectStorageRef() != null) {
            ObjectStorageRef attrsRef = cluster.getAttributes().getObjectStorageRef();
            cluster.setObjectStorageRef(ObjectStorageRef.builder()
                .path(attrsRef.getPath())
                .performanceParams(attrsRef.getPerformanceParams())
                .build());
            return;
        }
    }

    /**
     * Applies only in shared-storage mode with a log service cluster ID. The reference always
     * carries the ID; its name is null when the lookup fails or returns nothing, and a failure is
     * only logged.
     */
    void attachLogserviceRef(Cluster cluster) {
        if (cluster.getClusterMode() != ClusterMode.DISTRIBUTED_SHARED_STORAGE) {
            return;
        }
        Long logServiceClusterId = cluster.getLogServiceClusterId();
        if (logServiceClusterId == null) {
            return;
        }
        String name = null;
        try {
            LogServiceCluster lsc = logServiceClusterService.getCluster(logServiceClusterId);
            if (lsc != null) {
                name = lsc.getName();
            }
        } catch (Exception e) {
            log.warn("Failed to load logservice cluster, id:{}", logServiceClusterId, e);
        }
        cluster.setLogserviceRef(LogserviceRef.builder()
            .logserviceClusterId(logServiceClusterId)
            .logserviceClusterName(name)
            .build());
    }

    /**
     * The error message identifies the cluster as name and OB cluster ID joined by a colon, such
     * as "c1:100".
     */
    public Cluster nullSafeGetClusterByNameAndObClusterId(String clusterName, Long obClusterId) {

        String clusterStr = clusterName + ":" + obClusterId;
        ObClusterEntity clusterEntity = clusterDaoManager.getByNameAndObClusterId(clusterName, obClusterId)
            .orElseThrow(() -> new NotFoundException(ErrorCodes.OB_CLUSTER_NAME_NOT_FOUND, clusterStr));
        return ClusterModelMapper.toDto(clusterEntity);
    }

    public boolean isInOperation(String clusterName, Long obClusterId) {
        String clusterStr = clusterName + ":" + obClusterId;
        ObClusterEntity clusterEntity = clusterDaoManager.getByNameAndObClusterId(clusterName, obClusterId)
            .orElseThrow(() -> new NotFoundException(ErrorCodes.OB_CLUSTER_NAME_NOT_FOUND, clusterStr));
        return isInOperation(clusterEntity.getId());
    }

    /**
     * Lists every manual task of the cluster unpaged. The result is true when a task whose status
     * is neither SUCCESSFUL nor ABORTED has a name among the OB operation task names, so every
     * other status counts as still running. Otherwise, in multi-cluster mode, the adapter is asked
     * by name and OB cluster ID.
     */
    @Override
    public boolean isInOperation(Long clusterId) {
        List<TaskState> terminalStates = Arrays.asList(TaskState.SUCCESSFUL, TaskState.ABORTED);
        TaskInstanceQueryParam param = TaskInstanceQueryParam.builder()
            .clusterId(clusterId)
            .type(TaskType.MANUAL)
            .build();
        List<BasicTaskInstance> taskInstances = taskService.listBasicTaskInstances(param, Pageable.unpaged())
            .getContent();
        boolean isInOperation = taskInstances.stream()
            .filter(t -> !terminalStates.contains(t.getStatus()))
            .anyMatch(t -> ObOperationTaskType.taskNames().contains(t.getName()));
        if (isInOperation) {
            return true;
        }
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            ObClusterEntity entity = clusterDaoManager.nullSafeGetCluster(clusterId);
            return mcObClusterAdapter.isInOperation(entity.getName(), entity.getObClusterId());
        }
        return false;
    }

    /**
     * Maps the standby entities found by cluster name, without any live data.
     */
    @Override
    public List<Cluster> getStandbyClusters(String clusterName) {
        List<ObClusterEntity> standbyClusterEntities = clusterDaoManager.getStandbyClusters(clusterName);
        return standbyClusterEntities.stream()
            .map(ClusterModelMapper::toDto)
            .collect(Collectors.toList());
    }

    /**
     * Returns null when the lookup throws OcpException, which is logged as an error; other
     * exceptions reach the caller.
     */
    @Override
    public Cluster getPrimaryCluster(String clusterName) {
        try {
            ObClusterEntity clusterEntity = clusterDaoManager.getPrimaryCluster(clusterName);
            Cluster cluster = ClusterModelMapper.toDto(clusterEntity);
            return cluster;
        } catch (OcpException ex) {
            log.error("find primary cluster failed, error message:{}", ex.getMessage());
            return null;
        }
    }

    private void attachPrimaryStandbyInfo(ClusterInfo clusterInfo) {
        if (ObSdkUtils.versionBefore(clusterInfo.getObVersion(), "2.2.50")) {
            return;
        }

        attachTransportInfo(clusterInfo);
        if (clusterInfo.getPrimaryCluster() != null) {
            attachTransportInfo(clusterInfo.getPrimaryCluster());
        }
        if (CollectionUtils.isNotEmpty(clusterInfo.getStandbyClusters())) {
            clusterInfo.getStandbyClusters().forEach(this::attachTransportInfo);
        }

        if (ObClusterType.STANDBY.equals(clusterInfo.getType())) {
            attachSyncStatus(clusterInfo);
        } else if (CollectionUtils.isNotEmpty(clusterInfo.getStandbyClusters())) {
            clusterInfo.getStandbyClusters().forEach(this::attachSyncStatus);
        }
        if (ObSdkUtils.versionBefore(clusterInfo.getObVersion(), "4.0.0.0")) {
            attachStandbySyncStatus(clusterInfo);
        }
    }

    /**
     * Copies the protection mode and redo transport mode and status from the cached transport info
     * for this cluster.
     */
    private void attachTransportInfo(Cluster cluster) {
        ClusterInfoCacheHolder.ClusterTransportInfo transportInfo =
            clusterInfoCacheHolder.getClusterTransportInfo(cluster);
        cluster.setProtectionMode(transportInfo.getProtectionMode());
        cluster.setRedoTransportMode(transportInfo.getRedoTransportMode());
        cluster.setRedoTransportStatus(transportInfo.getRedoTransportStatus());
    }

    /**
     * Records whether Oracle-style privilege management is supported for this cluster ID and
     * version; a failure is logged and leaves the field unset.
     */
    private void attachOraclePrivilegeInfo(ClusterInfo clusterInfo) {
        try {
            boolean oraclePrivilegeManagementSupported = dbPrivilegeChecker
                .isOraclePrivilegeManagementSupported(clusterInfo.getId(), clusterInfo.getObVersion());
            clusterInfo.setOraclePrivilegeManagementSupported(oraclePrivilegeManagementSupported);
        } catch (Exception e) {
            log.warn("Fail to attach oracle privilege info, cluster id:{}", clusterInfo.getId());
        }
    }

    /**
     * Loads the cluster's tenant entities once, by ID. For each listed tenant, it builds zones
     * from the entity's zone list and locality, the cached resource pools and units, and the
     * per-zone disk quotas. A tenant with no entity or cached resource fails inside the inner try:
     * it is logged, left without zones, and the loop moves on.
     */
    private void attachTenantZones(ClusterInfo clusterInfo) {
        try {
            List<ObTenantEntity> tenantEntities = tenantDaoManager.listTenant(clusterInfo.getId());
            Map<Long, ObTenantEntity> tenantEntityMap = tenantEntities.stream()
                .collect(Collectors.toMap(ObTenantEntity::getId, Function.identity()));
            for (TenantInfo tenant : clusterInfo.getTenants()) {
                ObTenantEntity entity = tenantEntityMap.get(tenant.getId());
                try {
                    TenantResource tenantResource = tenantResourceCacheService.get(tenant.getId());
                    Map<String, Long> dataDiskQuotaByZone = tenantDataDiskQuotaService.listQuotaByZone(
                        tenant.getId());
                    List<TenantZone> zones = TenantUtils
                        .buildTenantZoneList(entity.getZoneList(), entity.getLocality(),
                            tenantResource.getResourcePoolList(), tenantResource.getUnitList(), dataDiskQuotaByZone);
                    tenant.setZones(zones);
                } catch (Exception ex) {
                    log.warn("Can not get tenant zone info from ob. exception:", ex);
                }
            }
        } catch (Exception e) {
            log.warn("Fail to attach tenant zones, cluster id:{}", clusterInfo.getId());
        }

    }

    /**
     * Overwrites the delay time and sync status with values from the cached sync status.
     */
    private Cluster attachSyncStatus(Cluster cluster) {
        ClusterInfoCacheHolder.ClusterSyncStatus syncStatus = clusterInfoCacheHolder.getClusterSyncStatus(cluster);
        cluster.setDelayTime(syncStatus.getDelayTime());
        cluster.setSyncStatus(syncStatus.getSyncStatus());
        return cluster;
    }

    /**
     * For versions before 4.0.0.0: each standby cluster gets its synchronization info from the status list of
     * this cluster, and, when a primary cluster is attached, this cluster gets its synchronization info from the
     * status list of the primary cluster.
     *
     * @param clusterInfo current cluster
     * @return clusterInfo with synchronization info
     */
    private ClusterInfo attachStandbySyncStatus(ClusterInfo clusterInfo) {
        try {
            if (CollectionUtils.isNotEmpty(clusterInfo.getStandbyClusters())) {
                List<Cluster> standbyClusters = clusterInfo.getStandbyClusters();
                // Standbys are indexed by OB cluster ID, so each status row finds its standby by
                // the cluster ID in the row.
                Map<Long, Cluster> obId2Cluster =
                    standbyClusters.stream().collect(Collectors.toMap(Cluster::getObClusterId, t -> t));
                List<ObStandbyStatus> obStandbyStatuses = clusterInfoCacheHolder.getObStandbyStatus(clusterInfo);
                obStandbyStatuses.forEach(
                    status -> obId2Cluster.get(status.getClusterId()).setSyncInfo(status.getSynchronizationStatus()));
            }
            if (Objects.nonNull(clusterInfo.getPrimaryCluster())) {
                List<ObStandbyStatus> obStandbyStatuses = clusterInfoCacheHolder
                    .getObStandbyStatus(clusterInfo.getPrimaryCluster());
                // Only the primary's row whose cluster ID equals this cluster's OB cluster ID is
                // used; when there is no such row, the sync info stays unset.
                obStandbyStatuses.stream()
                    .filter(status -> status.getClusterId().equals(clusterInfo.getObClusterId()))
                    .findFirst()
                    .ifPresent(status -> clusterInfo.setSyncInfo(status.getSynchronizationStatus()));
            }
        } catch (Exception ex) {
            log.error("[attachSyncInfo] get the standby sync info failed, reason={}",
                org.apache.commons.lang3.exception.ExceptionUtils.getRootCauseMessage(ex));
        }
        return clusterInfo;
    }

    /**
     * When no OB cluster ID is given, the DAO generates one before creating. Rollback covers every
     * exception, so a failure while saving zones or servers also undoes the saved cluster row.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Cluster init(Cluster cluster) {
        if (cluster.getObClusterId() == null) {
            Long obClusterId = clusterDaoManager.generateObClusterId();
            cluster.setObClusterId(obClusterId);
            log.info("obClusterId not given, generateObClusterId, obClusterId={}", obClusterId);
        }
        return create(cluster);
    }

    private boolean isObCloudEnv() {
        return propertyManager.isObCloud();
    }

    /**
     * Outside the cloud environment, Validate rejects a name and OB cluster ID pair that already
     * exists by throwing IllegalArgumentException. The entity gets snapshot ID 0 and origin
     * CREATED unless one is given; any given arbitration service is linked by ID only. The cluster
     * joins or creates the group named after it, and status CREATING and sync VALID are used when
     * not given. After saving, the cluster is added to the current organization, then its zones
     * and servers are saved and linked to it.
     */
    private Cluster create(Cluster cluster) {
        String clusterName = cluster.getName();
        if (!isObCloudEnv()) {
            Validate.isTrue(clusterDaoManager.isClusterNotExist(clusterName, cluster.getObClusterId()),
                "cluster with same name and obClusterId already exists");
        }
        VpcEntity vpc = new VpcEntity();
        // A VPC entity with only its ID set serves as the reference for the foreign key.
        vpc.setId(cluster.getVpcId());

        ObClusterEntity entity = ObClusterEntity.builder()
            .id(cluster.getId())
            .vpc(vpc)
            .createTime(cluster.getCreateTime())
            .updateTime(cluster.getUpdateTime())
            .creator(cluster.getCreator())
            .name(cluster.getName())
            .obVersion(cluster.getObVersion())
            .obClusterId(cluster.getObClusterId())
            .type(cluster.getType())
            .status(cluster.getStatus())
            .syncStatus(cluster.getSyncStatus())
            .compactionStatus(cluster.getCompactionStatus())
            .origin(cluster.getOrigin() == null ? ObClusterOrigin.CREATED : cluster.getOrigin())
            .snapshotId(0L)
            .loadType(cluster.getLoadType())
            .clusterMode(cluster.getClusterMode())
            .credentialId(cluster.getCredentialId())
            .logServiceClusterId(cluster.getLogServiceClusterId())
            .build();
        if (cluster.getArbitrationServiceInfo() != null) {
            ArbitrationServiceEntity arbitration = new ArbitrationServiceEntity();
            arbitration.setId(cluster.getArbitrationServiceInfo().getId());
            entity.setArbitrationService(arbitration);
        }
        // Clusters with the same name, such as a primary and its standbys, share one group.
        ObClusterGroupEntity group = clusterGroupService.getByName(clusterName);
        Long groupId;
        if (group == null) {
            groupId = clusterGroupService.create(clusterName, String.format("%s, create by cluster service", clusterName));
        } else {
            groupId = group.getId();
        }
        entity.setGroupId(groupId);
        // The creator is always the current user, replacing any creator given on the input.
        entity.setCreator(authenticationFacade.currentUserName());

        ObStartupParameters startupParameters = cluster.getStartupParameters();
        if (startupParameters != null) {
            entity.setStartupParameters(startupParameters.toMap());
        }

        // Attributes are required here; the JSON form is what
        // getClusterAttributesFromHostServiceName parses back.
        entity.setAttributesJson(cluster.getAttributes().toJson());
        if (cluster.getStatus() == null) {
            entity.setStatus(ObClusterStatus.CREATING);
        }
        if (cluster.getSyncStatus() == null) {
            entity.setSyncStatus(ObSyncStatus.VALID);
        }
        ObClusterEntity savedCluster = clusterDaoManager.save(entity);
        organizationResourceManager.addResourceForCurrentOrganization(ResourceType.CLUSTER, savedCluster.getId());

        // The returned DTO is mapped from these lists, which are filled by hand with the saved
        // zones and servers.
        savedCluster.setZones(new ArrayList<>()); // make sure zones not null
        for (Zone zone : cluster.getZones()) {
            ObZoneEntity zoneEntity = ZoneMapper.INSTANCE.zoneToEntity(zone);
            zoneEntity.setCluster(savedCluster);
            zoneEntity.setArchitecture(zone.getArchitecture());
            ObZoneEntity savedZone = clusterDaoManager.save(zoneEntity);
            savedZone.setServers(new ArrayList<>());// make sure servers not null

            for (Server server : zone.getServers()) {
                ObServerEntity serverEntity = ServerMapper.INSTANCE.serverToEntity(server);
                serverEntity.setZone(savedZone);
                serverEntity.setCluster(savedCluster);
                ObServerEntity savedServer = clusterDaoManager.save(serverEntity);
                savedZone.getServers().add(savedServer);
            }
            savedCluster.getZones().add(savedZone);
        }

        return ClusterModelMapper.toDto(savedCluster);
    }

    /**
     * Compares the root server list of the cluster behind the metadata database with the root
     * server list reached through the given connection properties.
     */
    @Override
    public boolean checkMetaClusterByRsList(ConnectProperties connectProperties) {
        List<RootServer> metaRootServers =
            ObCommonUtils.getRsListWithoutRole(userSysRootObOperatorFactory.getMetaClusterOperator());
        List<RootServer> clusterRootServers = ObCommonUtils.getRsListWithoutRole(ObOperators.newObOperator(
            connectProperties
        ));
        return isRsListTheSame(metaRootServers, clusterRootServers);
    }

    /**
     * Tries every stored cluster in turn. The first one whose root server list equals the metadata
     * database cluster's list is recorded as the meta cluster, added to the ops blacklist and
     * returned. A cluster whose list cannot be read is logged and skipped. When none match, the
     * result has an empty name and no OB cluster ID.
     */
    public OcpMetaCluster markMetaCluster() {
        List<RootServer> metaRootServers =
            ObCommonUtils.getRsListWithoutRole(userSysRootObOperatorFactory.getMetaClusterOperator());
        List<ObClusterEntity> clusters = clusterDaoManager.allCluster();
        for (ObClusterEntity cluster : clusters) {
            try {
                ObOperator obOperator = userSysRootObOperatorFactory.createObOperator(cluster.getId());
                List<RootServer> clusterRootServers = ObCommonUtils.getRsListWithoutRole(obOperator);
                if (isRsListTheSame(metaRootServers, clusterRootServers)) {
                    propertyService.updateMetaClusterName(cluster.getName());
                    propertyService.addObClusterToOpsBlacklist(cluster.getName());
                    return OcpMetaCluster.builder()
                        .clusterName(cluster.getName())
                        .obClusterId(cluster.getObClusterId())
                        .build();
                }
            } catch (Exception e) {
                log.warn("error when get obOperator of {}", cluster.getName(), e);
            }
        }
        return OcpMetaCluster.builder().clusterName("").build();
    }

    /**
     * Two lists are the same when neither is null, they have equal size, and every entry of A has
     * an entry in B with the same IP, SQL port and server port. Order does not matter, so [X, Y]
     * and [Y, X] match.
     */
    private boolean isRsListTheSame(List<RootServer> rsListA, List<RootServer> rsListB) {
        if (rsListA == null || rsListB == null) {
            return false;
        }
        if (rsListA.size() != rsListB.size()) {
            return false;
        }
        for (RootServer rootServer : rsListA) {
            if (!rsListB.stream().anyMatch(rs -> rs.getSvrIp().equals(rootServer.getSvrIp())
                && rs.getSql_port().equals(rootServer.getSql_port())
                && rs.getSvrPort().equals(rootServer.getSvrPort()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Parses the overview's stored root server JSON and returns the IPs it lists.
     */
    @Override
    public List<String> getRootServerIpList(long id) {
        ObClusterOverview overview = clusterDaoManager.nullSafeGetClusterOverview(id);
        RootServerInfo rootServerInfo = RootServerInfo.fromRootserverJson(overview.getRootserverJson());
        return rootServerInfo.getRootServerIpList();
    }

    /**
     * Deletes the cluster and the data attached to it from metadata. It removes tenants one by
     * one, zones with their servers, tags, config parameters, SQL audit config and, in
     * multi-cluster mode, the shared record. It then removes the organization link, resets the
     * meta-cluster settings when the names match, deletes standalone-mode license records, the JVM
     * config, tenant disk-quota snapshots and hierarchy properties, and finally the cluster row.
     */
    public void deleteClusterInfo(long id) {
        ObClusterEntity clusterEntity = clusterDaoManager.nullSafeGetCluster(id);
        List<ObTenantEntity> tenants = clusterEntity.getTenants();
        // The tenant list is detached from the cluster first; the local list is still used below
        // for quota cleanup.
        clusterEntity.setTenants(null);
        for (ObTenantEntity entity : tenants) {
            tenantDaoManager.deleteTenant(entity);
            // Clears links to the tenant just deleted from the tenants still in memory: when T1 is
            // deleted, standby T2's primary link is set to null before T2 is itself deleted.
            tenants.stream()
                .filter(t -> t.getPrimaryTenant() != null && t.getPrimaryTenant().getId().equals(entity.getId()))
                .forEach(t -> t.setPrimaryTenant(null));
        }

        List<ObZoneEntity> zones = clusterEntity.getZones();
        clusterEntity.setZones(null);
        for (ObZoneEntity entity : zones) {
            // Zones are deleted by cluster ID and zone name, each together with its servers.
            clusterDaoManager.deleteZoneAndServer(entity.getCluster().getId(), entity.getName());
        }

        tagService.deleteAllByResourceIdAndType(id, TagResourceType.OB_CLUSTER);
        configParameterService.deleteConfigParametersByServiceIdAndType(id, ServiceType.OBCLUSTER);
        obClusterSqlAuditConfigRepository.deleteByServiceTypeAndServiceId(id);

        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            mcObClusterAdapter.deleteMcObCluster(clusterEntity.getName(), clusterEntity.getObClusterId());
        }
        organizationResourceManager.deleteResourceForCurrentOrganization(ResourceType.CLUSTER, id);
        checkAndResetMetaClusterSettings(clusterEntity.getName());
        deleteObLicenseInfos(id, clusterEntity.getClusterMode());
        obJvmEnvConfigRepository.deleteByClusterId(id);
        deleteTenantDataDiskQuotaSnapshots(clusterEntity, tenants);
        hierarchyPropertyThreeLevelService
            .deleteHierarchyPropertiesForTarget(ObClusterOverviewEntity.class.getSimpleName(),
                String.valueOf(id));
        clusterDaoManager.deleteCluster(id);

    }

    /**
     * Publishes a delete event for the cluster entity; the cleanup is done by listeners.
     */
    public void deleteClusterRelatedInfo(long id) {
        ObClusterEntity clusterEntity = clusterDaoManager.nullSafeGetCluster(id);
        applicationEventPublisher.publishEvent(new DeleteClusterEvent(clusterEntity));
    }

    /**
     * Same event as above, also carrying whether the OB cluster info should be kept.
     */
    public void deleteClusterRelatedInfo(long id, boolean retainObClusterInfo) {
        ObClusterEntity clusterEntity = clusterDaoManager.nullSafeGetCluster(id);
        applicationEventPublisher.publishEvent(new DeleteClusterEvent(clusterEntity, retainObClusterInfo));
    }

    /**
     * Without the retain flag this is the full deletion. With it, tenants are deleted directly
     * only when the version does not support service names; otherwise each tenant is handed to
     * listeners through a DeleteTenantEvent. Unlike the full deletion, this path keeps the cluster
     * row, its hierarchy properties and, in multi-cluster mode, the shared record.
     */
    public void deleteClusterInfo(long id, boolean retainForConfigServer) {
        if (!retainForConfigServer) {
            deleteClusterInfo(id);
            return;
        }
        ObClusterEntity clusterEntity = clusterDaoManager.nullSafeGetCluster(id);
        boolean deleteTenant = !TenantValidateUtils.versionSupportServiceName(clusterEntity.getObVersion());
        List<ObTenantEntity> tenants = clusterEntity.getTenants();
        clusterEntity.setTenants(null);
        for (ObTenantEntity entity : tenants) {
            if (deleteTenant) {
                tenantDaoManager.deleteTenant(entity);
                tenants.stream()
                    .filter(t -> t.getPrimaryTenant() != null && t.getPrimaryTenant().getId().equals(entity.getId()))
                    .forEach(t -> t.setPrimaryTenant(null));
            } else {
                applicationEventPublisher.publishEvent(new DeleteTenantEvent(entity, deleteTenant));
            }
        }

        List<ObZoneEntity> zones = clusterEntity.getZones();
        clusterEntity.setZones(null);
        for (ObZoneEntity entity : zones) {
            clusterDaoManager.deleteZoneAndServer(entity.getCluster().getId(), entity.getName());
        }
        tagService.deleteAllByResourceIdAndType(id, TagResourceType.OB_CLUSTER);
        configParameterService.deleteConfigParametersByServiceIdAndType(id, ServiceType.OBCLUSTER);
        obClusterSqlAuditConfigRepository.deleteByServiceTypeAndServiceId(id);
        organizationResourceManager.deleteResourceForCurrentOrganization(ResourceType.CLUSTER, id);
        checkAndResetMetaClusterSettings(clusterEntity.getName());
        deleteObLicenseInfos(id, clusterEntity.getClusterMode());
        obJvmEnvConfigRepository.deleteByClusterId(id);
        deleteTenantDataDiskQuotaSnapshots(clusterEntity, tenants);
    }

    /**
     * Runs only when there are tenants and the quota service applies to the cluster; null tenant
     * IDs are dropped before deleting.
     */
    private void deleteTenantDataDiskQuotaSnapshots(ObClusterEntity cluster, List<ObTenantEntity> tenants) {
        if (CollectionUtils.isEmpty(tenants) || !tenantDataDiskQuotaService.isApplicable(cluster)) {
            return;
        }
        List<Long> tenantIds = tenants.stream()
            .map(ObTenantEntity::getId)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
        tenantDataDiskQuotaService.deleteByTenantIds(tenantIds);
    }

    /**
     * License records are deleted only for STANDALONE mode; clusters in other modes keep theirs.
     */
    private void deleteObLicenseInfos(long id, ClusterMode clusterMode) {
        if (!ClusterMode.STANDALONE.equals(clusterMode)) {
            return;
        }
        obLicenseRepository.deleteObLicenseInfoEntitiesByClusterId(id);
    }

    /**
     * Flattens the servers of every zone straight from metadata, without host or IDC details.
     */
    @Override
    public List<Server> getServerList(Long clusterId) {
        Cluster cluster = nullSafeGetCluster(clusterId);
        return cluster.getZones()
            .stream()
            .flatMap(zone -> zone.getServers().stream())
            .collect(Collectors.toList());
    }


    /**
     * Loads the IDC and host maps for a single cluster; list pages load them once per page
     * instead.
     */
    private void infoCluster(Cluster cluster) {
        Map<Long, Idc> idcId2IdcMap = clusterMetaInfoService.allIdcId2IdcMap();
        Map<Long, HostOverview> hostId2HostMap = clusterMetaInfoService.allHostId2HostMap();
        infoCluster(cluster, hostId2HostMap, idcId2IdcMap);
    }

    /**
     * Indexes root servers by address (a duplicate address makes toMap throw) and fills every
     * zone. Then, when there are zones, it sets the server count as the sum of zone counts, the
     * tenant count when tenants exist, and the region count as the number of distinct zone region
     * names. The minimum build version is computed even without zones.
     */
    private void infoCluster(Cluster cluster,
        Map<Long, HostOverview> hostId2HostMap,
        Map<Long, Idc> idcId2IdcMap) {
        Map<String, RootServer> address2RootServerMap = cluster.getRootServers()
            .stream()
            .collect(Collectors.toMap(RootServer::getAddress, rs -> rs));

        if (CollectionUtils.isNotEmpty(cluster.getZones())) {
            for (Zone zone : cluster.getZones()) {
                infoZone(zone, idcId2IdcMap, hostId2HostMap, address2RootServerMap);
            }
            cluster.setServerCount(cluster.getZones().stream().mapToInt(Zone::getServerCount).sum());
            if (CollectionUtils.isNotEmpty(cluster.getTenants())) {
                cluster.setTenantCount(cluster.getTenants().size());
            }
            long regionCount =
                cluster.getZones().stream().map(Zone::getRegionName).distinct().count();
            cluster.setRegionCount((int) regionCount);
        }

        ClusterModelMapper.calcMinObBuildVersion(cluster);

    }

    /**
     * The zone's IDC comes from its own IDC ID. Each server is filled, and when its address is a
     * root server address that root server becomes the zone's, so the last matching server wins.
     * The host count is the number of distinct IPs: two servers on one IP with different ports
     * give server count 2 and host count 1. The IDC and region names come from the IDC, else from
     * the first server, else are set to "" when empty.
     */
    private void infoZone(Zone zone,
        Map<Long, Idc> idcId2IdcMap,
        Map<Long, HostOverview> hostId2HostMap,
        Map<String, RootServer> address2RootServerMap) {
        final Long idcId = zone.getIdcId();
        Idc idc = Optional.ofNullable(idcId).map(idcId2IdcMap::get).orElse(null);

        final List<Server> servers = zone.getServers();
        if (CollectionUtils.isNotEmpty(servers)) {
            for (Server server : servers) {
                final Long hostId = server.getHostId();
                HostOverview host = Optional.ofNullable(hostId).map(hostId2HostMap::get).orElse(null);
                infoServer(server, idc, host);
                String serverAddress = server.getAddress();
                if (address2RootServerMap.containsKey(serverAddress)) {
                    RootServer rootServer = address2RootServerMap.get(serverAddress);
                    zone.setRootServer(rootServer);
                }
            }
            int serverCount = servers.size();
            zone.setServerCount(serverCount);

            long hostCount = servers.stream()
                .map(Server::getIp)
                .distinct()
                .count();
            zone.setHostCount((int) hostCount);
        }

        if (idc != null) {
            zone.setIdcName(idc.getName());
            zone.setRegionName(idc.getRegionName());
        } else if (CollectionUtils.isNotEmpty(servers)) {
            // The servers were already filled by infoServer above, so the first server's IDC and
            // region names may come from its host.
            Server anyServerInZone = servers.get(0);
            log.debug("idc not set, use host info instead, zoneName={}, fromServer={}", zone.getName(),
                anyServerInZone.getAddress());
            zone.setIdcName(anyServerInZone.getIdcName());
            zone.setRegionName(anyServerInZone.getRegionName());
        } else {
            if (StringUtils.isEmpty(zone.getIdcName())) {
                zone.setIdcName("");
            }
            if (StringUtils.isEmpty(zone.getRegionName())) {
                zone.setRegionName("");
            }
        }

        // A zone without servers and without a stored count gets 0, which keeps the server-count
        // sum and the zone topology string free of nulls.
        if (Objects.isNull(zone.getServerCount())) {
            zone.setServerCount(0);
        }
    }

    /**
     * The IDC and region names come from the zone's IDC, or from the host when there is no IDC.
     * Host type, status, OS version and, when a hardware config exists, the online CPU core range
     * come from the host.
     */
    private void infoServer(Server server, Idc idc, HostOverview host) {
        if (idc != null) {
            server.setIdcName(idc.getName());
            server.setRegionName(idc.getRegionName());
        } else if (host != null) {
            log.debug("idc not set, use host info instead, serverId={}", server.getIp());
            server.setIdcName(host.getIdcName());
            server.setRegionName(host.getRegionName());
        }

        if (host != null) {
            server.setHostTypeName(host.getTypeName());
            server.setHostStatus(host.getStatus());
            server.setOperatingSystemVersion(host.getOperatingSystemVersion());
            HardwareConfig hardwareConfig = host.getHardwareConfig();
            if (ObjectUtils.isNotEmpty(hardwareConfig)) {
                server.setOnlineCpuCoreRange(hardwareConfig.getOnlineCpuCoreRange());
            }
        }
    }

    /**
     * Splits the host service name into cluster name and OB cluster ID with ClusterOperationUtils,
     * then looks the cluster up by both.
     */
    private Optional<ObClusterEntity> getClusterFromHostServiceName(String hostServiceName) {
        String clusterName = ClusterOperationUtils.getClusterNameFromHostServiceName(hostServiceName);
        Long obClusterId = ClusterOperationUtils.getObClusterIdFromHostServiceName(hostServiceName);
        return clusterDaoManager.getByNameAndObClusterId(clusterName, obClusterId);
    }

    /**
     * Empty when no cluster matches; otherwise the stored attributes JSON is parsed.
     */
    public Optional<ClusterAttributes> getClusterAttributesFromHostServiceName(String hostServiceName) {
        Optional<ObClusterEntity> clusterOptional = getClusterFromHostServiceName(hostServiceName);
        return clusterOptional.map(ObClusterEntity::getAttributesJson).map(ClusterAttributes::from);
    }

    public Optional<String> getClusterVersionFromHostServiceName(String hostServiceName) {
        Optional<ObClusterEntity> clusterOptional = getClusterFromHostServiceName(hostServiceName);
        return clusterOptional.map(ObClusterEntity::getObVersion);
    }

    @Override
    public List<ObDataBackupTask> listRunningDataBackupTasks(Long clusterId) {
        ClusterOperator clusterOperator = systemObOperatorFactory.createClusterOperator(clusterId);
        return clusterOperator.listRunningDataBackupTasks();
    }

    @Override
    public List<ObLogBackupTask> listRunningLogBackupTasks(Long clusterId) {
        ClusterOperator clusterOperator = systemObOperatorFactory.createClusterOperator(clusterId);
        return clusterOperator.listRunningLogBackupTasks();
    }

    /**
     * Both lists are read from one operator; the log backup query is skipped when data backups are
     * already running.
     */
    @Override
    public boolean hasRunningBackupTasks(Long clusterId) {
        ClusterOperator clusterOperator = systemObOperatorFactory.createClusterOperator(clusterId);
        return CollectionUtils.isNotEmpty(clusterOperator.listRunningDataBackupTasks())
            || CollectionUtils.isNotEmpty(clusterOperator.listRunningLogBackupTasks());
    }

    /**
     * Applies tags, then removes tags, for this cluster in one transaction, then returns the full
     * getClusterInfo view, including its live queries.
     */
    @Transactional
    public ClusterInfo tagResource(Long id, List<ResourceTagRequest> requests) {
        List<Long> tagIds = TagHelper.getTagIds(requests, TagResourceAction.TAG);
        List<Long> unTagIds = TagHelper.getTagIds(requests, TagResourceAction.UNTAG);

        tagService.doTag(tagIds, id, TagResourceType.OB_CLUSTER);
        tagService.unTag(unTagIds, id, TagResourceType.OB_CLUSTER);

        return getClusterInfo(id);
    }

    /**
     * The request is parsed and must be RUNNING or OPERATING, and the stored status must be one of
     * them too. The update is a compare-and-set on the status just read, so if another writer
     * changes it first, no row is updated and an error is raised. Example: stored RUNNING with
     * request "OPERATING" updates one row and returns the basic info.
     */
    @Transactional
    public ClusterInfo updateClusterStatus(Long clusterId, String status) {
        ObClusterStatus newStatus = ObClusterStatus.fromValue(status);
        Validate.isTrue(newStatus != null && MODIFIABLE_STATUS.contains(newStatus), "invalid cluster status %s",
            status);

        ObClusterEntity obClusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);
        ClusterValidateUtils.validateClusterStatusIn(obClusterEntity, MODIFIABLE_STATUS);

        int affectRows = clusterDaoManager.compareAndUpdateStatus(clusterId, newStatus, obClusterEntity.getStatus());
        ExceptionUtils.illegalArgs(affectRows > 0, ErrorCodes.OB_CLUSTER_STATUS_NOT_VALID, obClusterEntity.getId(),
            obClusterEntity.getStatus());

        return getBasicClusterInfo(clusterId);
    }

    /**
     * Builds a prompt payload from the request content, the cluster's name, version and status
     * and, when the status analysis returns a result, its diagnosis type, reason, action and JSON
     * diagnosis content. The analyzer's event stream is returned as is.
     */
    public Flux<ServerSentEvent<String>> analyzeClusterStatus(Long clusterId, ObClusterStatusAnalyzeParam param) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        ClusterStatusPromptPayload payload = new ClusterStatusPromptPayload(param.getContent());
        payload.setClusterName(cluster.getName());
        payload.setClusterVersion(cluster.getObVersion());
        payload.setCurrentStatus(cluster.getStatus().name());
        StatusAnalysis statusAnalysis =
            obStatusAnalyzeService.analyzeStatus(clusterId, cluster.getStatus()).orElse(null);
        if (statusAnalysis != null) {
            payload.setExceptionType(statusAnalysis.getDiagnosisType());
            payload.setReason(statusAnalysis.getReason());
            payload.setSolution(statusAnalysis.getAction());
            payload.setDiagnosisMessage(JsonUtils.toJsonString(statusAnalysis.getDiagnosisContent()));
        }
        return scenarioAnalyzer.analyze(payload);
    }

    /**
     * When the deleted cluster is the meta cluster, the meta cluster name is cleared and the
     * cluster is removed from the ops blacklist, which undoes what markMetaCluster set.
     */
    private void checkAndResetMetaClusterSettings(String clusterName) {
        String metaClusterName = propertyManager.getMetaClusterName();
        if (StringUtils.equals(clusterName, metaClusterName)) {
            propertyService.updateMetaClusterName(null);
            propertyService.removeObClusterFromOpsBlacklist(clusterName);
        }
    }

    /**
     * Reads the split number and three count maps from one operator on the cluster and copies them
     * into the result.
     */
    public ClusterDivisionInfo getDivisionInfo(final Long clusterId) {
        ClusterDivisionInfo divisionInfo = new ClusterDivisionInfo();
        ClusterOperator clusterOperator = userSysRootObOperatorFactory.createClusterOperator(clusterId);
        int splitNum = clusterOperator.getDivisionSplitNum();
        Map<String, Long> autoTableTypeMap = clusterOperator.getAutoTableTypeMap();
        Map<String, Long> autoTableStoreMap = clusterOperator.getAutoTableStoreMap();
        Map<String, Long> autoTablePartTypeMap = clusterOperator.getAutoTablePartTypeMap();
        divisionInfo.setSplitNum(splitNum);
        divisionInfo.setAutoTableTypeMap(autoTableTypeMap);
        divisionInfo.setAutoTableStoreMap(autoTableStoreMap);
        divisionInfo.setAutoTablePartTypeMap(autoTablePartTypeMap);
        return divisionInfo;
    }

    /**
     * Returns the operator's materialized view refresh results for the cluster without further
     * processing.
     */
    public List<OcpAlarmMViewRefreshResultDTO> getMViewRefreshResultDtoList(final Long clusterId) {
        ClusterOperator clusterOperator = userSysRootObOperatorFactory.createClusterOperator(clusterId);

        return clusterOperator.getMViewRefreshResultDtoList();
    }

    /**
     * Returns the operator's materialized view refresh delays for the cluster without further
     * processing.
     */
    public List<OcpAlarmMViewRefreshDelayDTO> getMViewRefreshDelayDtoList(final Long clusterId) {
        ClusterOperator clusterOperator = userSysRootObOperatorFactory.createClusterOperator(clusterId);

        return clusterOperator.getMViewRefreshDelayDtoList();
    }

    /**
     * Returns the operator's session kill results for the cluster without further processing.
     */
    public List<OcpAlarmSessionKillResult> getSessionKillResult(final Long clusterId) {
        ClusterOperator clusterOperator = userSysRootObOperatorFactory.createClusterOperator(clusterId);

        return clusterOperator.getSessionKillResult();
    }

}
