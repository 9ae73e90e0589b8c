/*
 * Validates, persists and enriches OB tenant data for the tenant operation flows. The checks cover
 * create-tenant input before work starts: zones, unit counts, replica types, primary zone,
 * parameters, arbitration locality and arbitration host resources, and standalone license options.
 * For standby tenants it saves a placeholder metadb record and the super user credential, then
 * builds the task Context that later steps read. It also builds the switchover Context and walks
 * primary/standby topologies. It fills tenant views with primary/standby links, log restore state
 * and protection mode. Most lookup methods branch on multi-cluster mode and hand that case to
 * McObTenantOperationAdapter, so the local code path only runs against this OCP's own metadb and
 * clusters.
 */
package com.veldevel.ocp.obops.internal.tenant.component;

import static com.veldevel.ocp.core.util.ExceptionUtils.illegalArgs;
import static com.veldevel.ocp.core.util.ExceptionUtils.require;
import static com.veldevel.ocp.core.util.ExceptionUtils.throwException;

import com.google.common.collect.Sets;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.iam.ResourceType;
import com.veldevel.ocp.core.constant.ob.cluster.ClusterMode;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObLicenseOption;
import com.veldevel.ocp.core.constant.ob.cluster.ObParameterType;
import com.veldevel.ocp.core.constant.ob.tenant.ReplicaType;
import com.veldevel.ocp.core.constant.ob.tenant.SecretKeyType;
import com.veldevel.ocp.core.constant.ob.tenant.ServiceNameStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.constant.ob.tenant.TenantParameterType;
import com.veldevel.ocp.core.constant.ob.tenant.TenantRestoreStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.operation.McObTenantOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObTenant;
import com.veldevel.ocp.core.mc.operation.model.McTenantKey;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverview;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObLicenseInfoEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantOverview;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObLicenseRepository;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.core.security.organization.OrganizationResourceManager;
import com.veldevel.ocp.core.security.organization.OrganizationService;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.LocalityUtils;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.compute.HostInfoResult;
import com.veldevel.ocp.executor.model.system.DiskUsage;
import com.veldevel.ocp.executor.model.system.request.GetDiskUsageRequest;
import com.veldevel.ocp.ha.mc.McObClusterOperatorFactory;
import com.veldevel.ocp.ha.mc.McObTenantAccessorFactory;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.McObTenantOperationAdapter;
import com.veldevel.ocp.obops.internal.tenant.ArbitrationDiskRestriction;
import com.veldevel.ocp.obops.internal.tenant.replica.TenantReplicaTypeChecker;
import com.veldevel.ocp.obops.parameter.ObParameterService;
import com.veldevel.ocp.obops.parameter.TenantParameterService;
import com.veldevel.ocp.obops.parameter.TenantParameterUtils;
import com.veldevel.ocp.obops.parameter.model.tenant.TenantParameterInfo;
import com.veldevel.ocp.obops.parameter.param.TenantParameterParam;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.TenantOperatorHelper;
import com.veldevel.ocp.obops.tenant.UnitSpecService;
import com.veldevel.ocp.obops.tenant.model.BasicTenant;
import com.veldevel.ocp.obops.tenant.model.LogRestoreInfo;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.obops.tenant.model.TenantInfo;
import com.veldevel.ocp.obops.tenant.param.CreateStandbyTenantParam;
import com.veldevel.ocp.obops.tenant.param.CreateTenantParam;
import com.veldevel.ocp.obops.tenant.param.SwitchoverObTenantParam;
import com.veldevel.ocp.obops.tenant.util.TenantValidateUtils;
import com.veldevel.ocp.obops.util.TenantUtils;
import com.veldevel.ocp.obsdk.accessor.ObAccessor;
import com.veldevel.ocp.obsdk.accessor.StandbyAccessor;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObLogRestoreSource;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObLogStream;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObLsLogRestoreStatus;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObParameter;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObTenantParameter;
import com.veldevel.ocp.obsdk.operator.parameter.model.ObParameterScope;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantArbitrationStatus;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.obsdk.util.StandbySyncDelayCalculator;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.ObJdbcCredentialProperty;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import jakarta.annotation.Nullable;
import jakarta.annotation.Resource;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Holds no mutable state of its own: every instance field is an injected bean and the rest are
 * static constants, so each method depends only on its arguments and what the injected services
 * return.
 */
@Slf4j
@Component
public class TenantOperatorHelperImpl implements TenantOperatorHelper {

    /**
     * Version passed to ObSdkUtils.versionAfter in checkCreateTenantReplica; on clusters that pass
     * that test, every zone of a new tenant must ask for the same unit count.
     */
    private static final String MIN_VERSION_UNIT_COUNT_SAME_IN_ZONES = "4.0.0.0";

    public static final String OCP_KMS_TDE_ENCRYPT_SECRET_KEY = "ocp.kms.tde.encrypt.secret-key";
    /**
     * Tenant parameter name read from the root primary tenant when a new standby uses OBCLOUD TDE;
     * an empty value there makes standby creation fail.
     */
    public static final String EXTERNAL_KMS_INFO = "external_kms_info";

    @Resource
    private ClusterDaoManager clusterDaoManager;

    @Resource
    private UnitSpecService unitSpecService;

    @Resource
    private TenantParameterService tenantParameterService;

    @Resource
    private PropertyManager propertyManager;

    @Resource
    private RemoteExecutorFactory remoteExecutorFactory;

    @Resource
    private AuthenticationFacade authenticationFacade;

    @Resource
    private OrganizationService organizationService;

    @Resource
    private CredentialService credentialService;

    @Resource
    private TenantDaoManager tenantDaoManager;

    @Resource
    private UserObOperatorFactory obOperatorFactory;

    @Resource
    private ObAccessorFactory obAccessorFactory;

    @Resource
    private ObParameterService obParameterService;

    @Resource
    private OcpClusterProperty ocpClusterProperty;

    @Resource
    private McObTenantOperationAdapter mcObTenantOperationAdapter;

    /**
     * Injected lazily and used only on the multi-cluster branch of buildCreateStandbyContext,
     * where it opens an accessor to a primary tenant that may be managed by another OCP cluster.
     */
    @Lazy
    @Resource
    private McObTenantAccessorFactory mcObTenantAccessorFactory;

    @Resource
    private OrganizationResourceManager organizationResourceManager;

    @Resource
    private ObLicenseRepository obLicenseRepository;

    @Resource
    private PropertyService propertyService;

    /**
     * Variables that may be supplied at tenant creation even when their parameter info says
     * read-only; buildCreateStandbyContext also keeps them out of the system variable map it puts
     * into the Context.
     */
    private static final Set<String> VARIABLES_WHEN_CREATE_TENANT = Sets.newHashSet(
            "nls_characterset",
            "nls_nchar_characterset",
            "nls_comp",
            "nls_sort",
            "lower_case_table_names",
            "ob_compatibility_control"
    );

    /**
     * System variables that buildCreateStandbyContext always drops from the standby's
     * SYSTEM_VARIABLE_MAP, whatever value the request carries.
     */
    @SuppressWarnings("AlibabaUndefineMagicConstant")
    private static final Set<String> FILTERED_VARIABLES = Sets.newHashSet(
            "ob_tcp_invited_nodes",
            "ob_compatibility_mode"
    );


    /**
     * Variant for tenants that have no primary; passing null makes checkTenantLocality skip the
     * rule that a standby with COLUMNSTORE replicas needs a primary that has one too.
     */
    public void checkCreateTenantReplica(Long clusterId, String tenantName, List<CreateTenantParam.ZoneParam> zoneParams) {
        checkCreateTenantReplica(clusterId, tenantName, zoneParams, null);
    }

    public void checkCreateTenantReplica(Long clusterId, String tenantName, List<CreateTenantParam.ZoneParam> zoneParams,
            ObTenantEntity primaryTenant) {
        // Loaded once and shared by every check below, including the per-zone validateZoneParam
        // calls made inside the stream.
        ObClusterEntity clusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);
        // zone 必须在集群中存在，不能有重复
        List<String> zoneList = zoneParams.stream()
                .peek(zone -> validateZoneParam(clusterEntity.getId(), zone)) // 检查 zone 存在和 unit 参数是否合法
                .map(CreateTenantParam.ZoneParam::getName)
                .distinct()
                .collect(Collectors.toList());
        // peek runs validateZoneParam on every element while the stream collects, so zone
        // existence and unit checks happen before this duplicate test. Example: zones [z1, z1, z2]
        // give 2 distinct names against 3 params, and the call is rejected.
        illegalArgs(zoneList.size() == zoneParams.size(),
                ErrorCodes.OB_TENANT_ZONE_INVALID, clusterEntity.getId(), tenantName);

        // 一个租户在每个 zone 中，unit 数量必须一致
        if (ObSdkUtils.versionAfter(clusterEntity.getObVersion(), MIN_VERSION_UNIT_COUNT_SAME_IN_ZONES)) {
            // A set of the unit counts has size 1 only when all counts are equal. Example: [2, 2,
            // 1] becomes {2, 1} and fails. An empty zone list gives an empty set and also fails
            // here on clusters that pass the version test.
            List<Long> unitCountList = zoneParams.stream()
                    .map(zone -> zone.getResourcePool().getUnitCount())
                    .collect(Collectors.toList());
            require(new HashSet<>(unitCountList).size() == 1,
                    ErrorCodes.OB_TENANT_UNIT_COUNT_NOT_SAME_IN_EACH_ZONES);
        }

        // 分布式共享存储模式下, 只允许创建 FULL 类型副本
        if (clusterEntity.getClusterMode() == ClusterMode.DISTRIBUTED_SHARED_STORAGE) {
            // In shared storage mode any zone whose replica type is not FULL is rejected. The
            // error code used is OB_CLUSTER_AI_FEATURE_NOT_SUPPORTED.
            for (CreateTenantParam.ZoneParam zoneParam: zoneParams) {
                require(zoneParam.getReplicaType() == ReplicaType.FULL, ErrorCodes.OB_CLUSTER_AI_FEATURE_NOT_SUPPORTED);
            }
        }

        // The checker is built from the cluster's OB version, so whether a given replica type is
        // accepted depends on that version and not only on the request.
        TenantReplicaTypeChecker replicaTypeChecker = new TenantReplicaTypeChecker(clusterEntity.getObVersion());
        for (CreateTenantParam.ZoneParam zoneParam: zoneParams) {
            replicaTypeChecker.check(zoneParam.getReplicaType());
        }

        // Runs last, after every zone passed its own checks, to test the replica mix as a whole
        // and, for standbys, against the primary's locality.
        checkTenantLocality(zoneParams, primaryTenant);

    }

    public void checkCreateTenantPrimaryZone(List<String> zoneList, String primaryZone) {
        // A blank value or RANDOM (any case) skips the check. Otherwise the string is read as
        // groups split by ';' and names within a group split by ','.
        if (StringUtils.isNotBlank(primaryZone) && !StringUtils.equalsIgnoreCase("RANDOM", primaryZone)) {
            // Example: "z1,z2;z3" yields z1, z2 and z3, and each one must appear in zoneList.
            // Parts are not trimmed, so a name with a leading space does not match.
            boolean allMatch = Stream.of(primaryZone.split(";"))
                    .flatMap(zones -> Stream.of(zones.split(",")))
                    .allMatch(zoneList::contains);
            illegalArgs(allMatch, ErrorCodes.OB_TENANT_PRIMARY_ZONE_INVALID);
        }
    }

    @SuppressWarnings("AlibabaMethodTooLong")
    public void checkCreateTenantParameters(TenantMode tenantMode, List<TenantParameterParam> parameters,
            @Nullable String obVersion) {
        // A null or empty parameter list passes without any lookup.
        if (CollectionUtils.isNotEmpty(parameters)) {
            // Parameter info is resolved per name for the target OB version, which may be null;
            // the same list feeds both the mode and read-only checks below.
            List<TenantParameterInfo> parameterInfoList = parameters.stream()
                    .map(TenantParameterParam::getName)
                    .map(name -> tenantParameterService.getTenantParameterInfo(name, obVersion))
                    .collect(Collectors.toList());
            // Only parameters whose info declares a compatible type are tested; info without one
            // is never reported as incompatible with the tenant mode.
            List<String> incompatibleParameters = parameterInfoList.stream()
                    .filter(info -> info.getCompatibleType() != null
                            && info.getCompatibleType().incompatibleWith(tenantMode))
                    .map(TenantParameterInfo::getName)
                    .collect(Collectors.toList());
            require(incompatibleParameters.isEmpty(),
                    ErrorCodes.OB_TENANT_PARAMETER_INCOMPATIBLE_WITH_TENANT_MODE, incompatibleParameters, tenantMode);
            // A read-only parameter is allowed only if its name is in
            // VARIABLES_WHEN_CREATE_TENANT; all other read-only names are gathered and reported
            // together.
            List<String> readonlyParameters = parameterInfoList.stream()
                    .filter(info -> info.getReadonly() != null && info.getReadonly())
                    .map(TenantParameterInfo::getName)
                    .filter(name -> !VARIABLES_WHEN_CREATE_TENANT.contains(name))
                    .collect(Collectors.toList());
            require(readonlyParameters.isEmpty(), ErrorCodes.OB_TENANT_PARAMETER_READ_ONLY, readonlyParameters);
            // Rejects CAPACITY-type tenant parameters whose value is a bare number. Example:
            // "1024" is parsable and is reported as missing a unit, while "1024M" is not parsable
            // and passes. Names with no TENANT-scope info are not reported.
            List<String> invalidCapacityParameter = parameters.stream()
                    .filter(info -> obParameterService.getParameterInfo(info.getName(), ObParameterScope.TENANT, obVersion)
                            .filter(p -> ObParameterType.CAPACITY.equals(p.getType())).isPresent()
                            && NumberUtils.isParsable(info.getValue()))
                    .map(TenantParameterParam::getName)
                    .collect(Collectors.toList());
            require(invalidCapacityParameter.isEmpty(), ErrorCodes.OB_TENANT_PARAMETER_VALUE_UNIT_REQUIRED, invalidCapacityParameter);
        }
    }

    /**
     * Arbitration pre-check for a new tenant: the cluster must have an arbitration service, the
     * locality built from the zones must suit arbitration, and the arbitration host must have
     * room. Each step throws on failure.
     */
    public void checkCreateTenantArbitration(Long clusterId, String tenantName, List<CreateTenantParam.ZoneParam> zoneParams) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        // 集群仲裁配置关联仲裁服务
        require(cluster.getArbitrationService() != null, ErrorCodes.OB_TENANT_CLUSTER_NOT_RELATED_ARBITRATION);

        // 验证租户 locality 对仲裁配置是否合法
        String locality = TenantUtils.buildLocality(zoneParams);
        // The locality string comes from TenantUtils.buildLocality over the same zone params, so
        // both later checks judge the layout that would be created.
        checkArbitrationTenantLocality(tenantName, locality);

        // 检查仲裁侧剩余资源大小
        checkArbitrationResourceEnough(cluster.getArbitrationService(), locality);
    }

    public void checkArbitrationTenantLocality(String tenantName, String locality) {
        require(TenantValidateUtils.checkArbitrationTenantLocality(locality),
                ErrorCodes.OB_TENANT_INVALID_ARBITRATION_LOCALITY, tenantName, locality);
    }

    public void checkArbitrationResourceEnough(ArbitrationServiceEntity arbitration, String locality) {
        // Used only to format the measured numbers in the error message, for example 5.5 shows as
        // "5.50".
        DecimalFormat format = new DecimalFormat("#.00");

        Integer maxCpuUsedPercentage = propertyManager.getArbitrationMaxCpuUsedPercentage();
        Integer maxMemoryUsedPercentage = propertyManager.getArbitrationMaxMemoryUsedPercentage();
        List<Long> minRemainDiskSize = propertyManager.getArbitrationMinRemainDiskSize();
        // The disk rule is chosen from the configured minimum remaining sizes according to the
        // tenant locality, so different localities can need different free space.
        ArbitrationDiskRestriction restriction = ArbitrationDiskRestriction.restriction(minRemainDiskSize, locality);
        Long hostId = arbitration.getHost().getId();
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        HostInfoResult remoteHostInfo = agentExecutor.getRemoteHostInfo();
        // Free space is measured on the clog directory under the arbitration install path, not on
        // the host's root disk.
        String clogPath = arbitration.getInstallPath() + "/store/clog";
        DiskUsage diskUsage =
                agentExecutor.getDiskUsage(GetDiskUsageRequest.builder().path(clogPath).build());

        double cpuPercent = remoteHostInfo.getCpuPercent();
        // Memory used percentage: with 4 GiB available of 16 GiB total this is (1 - 0.25) * 100 =
        // 75.
        double memUsedPercent = (1 - (double) remoteHostInfo.getAvailableMemory() / remoteHostInfo.getTotalMemory()) * 100;
        // Bytes are divided by 1024 twice, so 2147483648 available bytes become 2048.
        double remainDiskSize = diskUsage.getAvailableSizeBytes() / 1024.0 / 1024.0; // Byte -> M
        // CPU and memory must be strictly below their limits, so a host at exactly the configured
        // maximum fails; disk is judged by the restriction chosen above.
        boolean checkPass = (cpuPercent < maxCpuUsedPercentage) && (memUsedPercent < maxMemoryUsedPercentage)
                && (restriction.valid(remainDiskSize));
        require(checkPass, ErrorCodes.ARBITRATION_RESOURCE_CAN_NOT_HOLD_TENANT,
                format.format(cpuPercent), format.format(memUsedPercent), format.format(remainDiskSize),
                maxCpuUsedPercentage, maxMemoryUsedPercentage, restriction.getMinRemainDiskSize());
    }

    /**
     * Boolean form for several tenants at once. It sums the per-tenant disk minimums and returns
     * false instead of throwing. Example: two tenants needing 1024 each give 2048, which must be
     * at most the free clog space in MiB. An empty list needs 0.
     */
    public boolean checkArbitrationResourceEnough(ArbitrationServiceEntity arbitration, List<ObTenantEntity> tenants) {
        Integer maxCpuUsedPercentage = propertyManager.getArbitrationMaxCpuUsedPercentage();
        Integer maxMemoryUsedPercentage = propertyManager.getArbitrationMaxMemoryUsedPercentage();
        List<Long> minRemainDiskSize = propertyManager.getArbitrationMinRemainDiskSize();
        // Starts at zero and grows by each tenant's minimum, so the disk test below covers all
        // tenants together rather than each one alone.
        Long needDiskSize = 0L;
        for (ObTenantEntity tenant : tenants) {
            needDiskSize += ArbitrationDiskRestriction.restriction(minRemainDiskSize, tenant.getLocality())
                    .getMinRemainDiskSize();
        }
        Long hostId = arbitration.getHost().getId();
        AgentExecutor executor = remoteExecutorFactory.createAgentExecutor(hostId);
        String clogPath = arbitration.getInstallPath() + "/store/clog";
        DiskUsage logDiskUsage = executor.getDiskUsage(GetDiskUsageRequest.builder().path(clogPath).build());

        HostInfoResult remoteHostInfo = executor.getRemoteHostInfo();
        double cpuPercent = remoteHostInfo.getCpuPercent();
        double memUsedPercent = (1 - ((double) remoteHostInfo.getAvailableMemory()) / remoteHostInfo.getTotalMemory()) * 100;
        double remainDiskSize = logDiskUsage.getAvailableSizeBytes() / 1024.0 / 1024.0; //Byte -> M

        // Same strict CPU and memory limits as the throwing variant; the disk test allows equality
        // with the summed need.
        return (cpuPercent < maxCpuUsedPercentage) && (memUsedPercent < maxMemoryUsedPercentage)
                && (needDiskSize <= remainDiskSize);
    }

    /**
     * Creates the metadb record for a standby that is still being created, attaches it to the
     * current organization and stores the primary root password as the new tenant's super user
     * credential.
     */
    public ObTenantEntity saveStandbyTenantInfo(CreateStandbyTenantParam param, ObClusterEntity cluster,
            ObTenantEntity primary) {
        String creator = authenticationFacade.currentUserName();

        ObTenantEntity entity = new ObTenantEntity();
        entity.setName(param.getName());
        // 先使用一个临时的负数 ob tenant id
        entity.setObTenantId(-RandomUtils.nextLong(1001, 10000));
        entity.setMode(param.getMode());
        entity.setLogTransportMode(param.getLogTransportMode());
        entity.setObCluster(cluster);
        entity.setCreator(creator);
        entity.setPrimaryTenant(primary);
        entity.setRole(TenantRole.STANDBY);
        entity.setStatus(TenantStatus.CREATING);
        entity.setPrimaryZone(param.getPrimaryZone());
        entity.setLoadType(param.getLoadType());
        // The standby is stored with role STANDBY, status CREATING and the read-only flag set.
        entity.setReadonly(true);
        // format zone
        List<String> zoneList = param.getZones().stream()
                .map(CreateTenantParam.ZoneParam::getName)
                .collect(Collectors.toList());
        // FULL{1}@zone1,FULL{2}@zone2,FULL{1}@zone3
        String locality = param.getZones().stream()
                .map(zoneParam -> String.format("%s{%d}@%s", zoneParam.getReplicaType().getValue(),
                        zoneParam.getResourcePool().getUnitCount(), zoneParam.getName()))
                .collect(Collectors.joining(","));
        entity.setZoneList(zoneList);
        entity.setLocality(locality);
        // The service name is kept, and marked VALID, only when the request gives a non-empty one;
        // otherwise both fields stay unset.
        if (StringUtils.isNotEmpty(param.getServiceName())) {
            entity.setServiceName(param.getServiceName());
            entity.setServiceNameStatus(ServiceNameStatus.VALID);
        }

        // Saving comes first because the generated id is what the organization link below needs.
        entity = tenantDaoManager.saveTenant(entity);
        // Relate organization and resources
        organizationResourceManager.addResourceForCurrentOrganization(ResourceType.TENANT, entity.getId());
        // Stored under the cluster and the new tenant's name with the mode's super user, using the
        // primary's root password.
        saveSuperPasswordToCredential(cluster.getId(), cluster.getName(),
                param.getName(), param.getMode(), param.getPrimaryRootPassword());
        return entity;
    }

    /**
     * Collects everything the standby creation task needs into a new Context. That covers the ids,
     * the full request as JSON, arbitration targets, split parameter maps and TDE settings read
     * from the primary tenant.
     */
    public Context buildCreateStandbyContext(Long clusterId, Long tenantId, CreateStandbyTenantParam param) {
        Context context = new Context();
        context.put(ContextKey.CLUSTER_ID, clusterId);
        context.put(ContextKey.TENANT_ID, tenantId);
        context.put(ContextKey.TENANT_NAME, param.getName());
        context.put(ContextKey.PRIMARY_TENANT_ID, param.getPrimaryTenantId());
        context.put(ContextKey.CREATE_STANDBY_TENANT_PARAM_JSON, JsonUtils.toJsonString(param));
        // When arbitration is asked for, the task gets a target of ENABLED and a former status of
        // DISABLED; otherwise neither key is set.
        if (param.getEnableArbitration()) {
            context.put(ContextKey.TENANT_TARGET_ARBITRATION_STATUS, TenantArbitrationStatus.ENABLED.name());
            context.put(ContextKey.TENANT_FORMER_ARBITRATION_STATUS, TenantArbitrationStatus.DISABLED.name());
        }
        if (StringUtils.isNotEmpty(param.getServiceName())) {
            context.put(ContextKey.SERVICE_NAME, param.getServiceName());
        }
        // Only OB system variables go into this map, minus FILTERED_VARIABLES and
        // VARIABLES_WHEN_CREATE_TENANT.
        List<TenantParameterParam> obSystemVariables = param.getParameters().stream()
                .filter(p -> p.getParameterType() == TenantParameterType.OB_SYSTEM_VARIABLE)
                .filter(p -> !FILTERED_VARIABLES.contains(p.getName()))
                .filter(p -> !VARIABLES_WHEN_CREATE_TENANT.contains(p.getName()))
                .collect(Collectors.toList());
        context.put(ContextKey.SYSTEM_VARIABLE_MAP, TenantParameterUtils.paramsToContextString(obSystemVariables));

        // Tenant parameters are passed through unfiltered, in request order.
        List<TenantParameterParam> obTenantParameters = param.getParameters().stream()
                .filter(p -> p.getParameterType() == TenantParameterType.OB_TENANT_PARAMETER)
                .collect(Collectors.toList());
        context.put(ContextKey.OB_TENANT_PARAMETER_MAP, TenantParameterUtils.paramsToContextString(obTenantParameters));
        // Parameters with no type get their own map, and the key is written only if at least one
        // such parameter exists.
        List<TenantParameterParam> unknownTypeParams = param.getParameters().stream()
                .filter(p -> p.getParameterType() == null)
                .collect(Collectors.toList());
        if (!unknownTypeParams.isEmpty()) {
            context.put(ContextKey.UNKNOWN_TYPE_PARAM_MAP,
                    TenantParameterUtils.paramsToContextString(unknownTypeParams));
        }
        // Multi-cluster mode changes two things: how the primary is reached, and how the new
        // standby is listed for TDE. It is a plain id list locally, and a JSON McTenantKey with
        // the current OCP cluster id otherwise.
        boolean kmsMcMode = ocpClusterProperty.isMultiClusterModeEnabled();
        ObAccessor obAccessor;
        if (!kmsMcMode) {
            obAccessor = obAccessorFactory.createObAccessor(param.getPrimaryTenantId());
            context.putLongList(ContextKey.ENABLE_TDE_TENANT_IDS, Collections.singletonList(tenantId));
        } else {
            obAccessor = mcObTenantAccessorFactory.createObAccessor(param.getPrimaryOcpClusterId(), param.getPrimaryTenantId());
            context.putList(ContextKey.MC_ENABLE_TDE_TENANT_KEYS,
                    Collections.singletonList(JsonUtils.toJsonString(
                            new McTenantKey(Beans.ocpClusterManager().getCurrentOcpClusterId(), tenantId))));
        }
        // The TDE method is read from the primary tenant and only the first returned row is used.
        // The standby is listed under the TDE tenant keys above whatever this value turns out to
        // be.
        List<ObParameter> tdeMethod = obAccessor.parameter().getParameter("tde_method");
        SecretKeyType secretKeyType = SecretKeyType.fromValue(tdeMethod.get(0).getValue());
        // NONE leaves TENANT_TDE_METHOD unset; any other method is copied, and OBCLOUD also
        // requires KMS info on the root primary before the Context is returned.
        if (!secretKeyType.equals(SecretKeyType.NONE)) {
            context.put(ContextKey.TENANT_TDE_METHOD, secretKeyType.getValue());
            if (secretKeyType.equals(SecretKeyType.OBCLOUD)) {
                preCheckPrimaryTenantTdeCmkInfoExist(param, tenantId, kmsMcMode);
            }
        }
        return context;
    }

    /**
     * Throws KMS_TDE_CMK_INFO_NOT_EXIST unless the root primary of the chain has a non-empty
     * external_kms_info value. The root is looked up through the multi-cluster manager in
     * multi-cluster mode, or from the metadb starting at the new standby's id otherwise.
     */
    private void preCheckPrimaryTenantTdeCmkInfoExist(CreateStandbyTenantParam param, Long standByTenantId,
            boolean kmsMcMode) {
        if (kmsMcMode) {
            // The leader-preferred manager resolves the given primary, then its root primary, and
            // the parameter is read through a sys operator for the root's cluster.
            McObTenantOperationManager tenantOperationManager = OcpMultiClusterOperationManagers.getMcObTenantOperationManagerPreferLeader();
            McObTenant currentPrimaryTenant = tenantOperationManager.getMcObTenant(param.getPrimaryOcpClusterId(),
                    param.getPrimaryTenantId());
            McObTenant mcRootPrimaryTenant = tenantOperationManager.findRootPrimaryTenant(currentPrimaryTenant.getClusterName(), currentPrimaryTenant.getTenantId());
            ObOperator mcSysParameterOperator = BeanUtils.getBean(McObClusterOperatorFactory.class).createObOperator(mcRootPrimaryTenant.getClusterName());
            List<ObTenantParameter> obTenantParameters =
                    mcSysParameterOperator.parameter().listTenantParameters(mcRootPrimaryTenant.getObTenantId(), EXTERNAL_KMS_INFO);
            require(StringUtils.isNotEmpty(obTenantParameters.get(0).getValue()), ErrorCodes.KMS_TDE_CMK_INFO_NOT_EXIST);
        } else {
            // Starts from the standby id, whose metadb record already links to its primary, so the
            // lookup can climb to the root of the chain.
            Optional<ObTenantEntity> rootPrimaryTenant = tenantDaoManager.findRootPrimaryTenant(standByTenantId);
            ParameterOperator sysParameterOperator = Beans.systemObOperatorFactory().createParameterOperator(rootPrimaryTenant.get().getClusterId());
            List<ObTenantParameter> primaryTenantParameters =
                    sysParameterOperator.listTenantParameters(rootPrimaryTenant.get().getObTenantId(), EXTERNAL_KMS_INFO);
            require(StringUtils.isNotEmpty(primaryTenantParameters.get(0).getValue()), ErrorCodes.KMS_TDE_CMK_INFO_NOT_EXIST);
        }
    }

    // Root can not be null
    public List<ObTenantEntity> findSubtreeTenants(ObTenantEntity root, List<ObTenantEntity> tree) {
        // Groups every tenant by its primary's id, with 0 standing for tenants that have no
        // primary, so each tenant's direct standbys can be looked up by its id.
        Map<Long, List<ObTenantEntity>> primaryMap = tree.stream().collect(
                Collectors.groupingBy(t -> t.getPrimaryTenant() == null ? 0L : t.getPrimaryTenant().getId()));
        List<ObTenantEntity> result = new ArrayList<>();
        // Items are removed from the front and added at the back, so tenants come out in
        // breadth-first order with root first. Example: root A with standbys B and C, where B has
        // standby D, gives [A, B, C, D]. Tenants not reachable from root are left out.
        List<ObTenantEntity> stack = new ArrayList<>();
        stack.add(root);
        while (!stack.isEmpty()) {
            ObTenantEntity primary = stack.remove(0);
            result.add(primary);
            List<ObTenantEntity> standbyTenants = primaryMap.get(primary.getId());
            if (CollectionUtils.isNotEmpty(standbyTenants)) {
                stack.addAll(standbyTenants);
            }
        }
        return result;
    }

    /**
     * 查出主备拓扑中以 root 为根的子树上的所有租户，包含 root 本身
     * @param root 当前拓扑中的某个节点
     * @return 子树中的所有租户
     */
    @Override
    public List<ObTenantEntity> findSubtreeTenants(ObTenantEntity root) {
        // 找到与 root 处于同一主备关系中的所有租户
        List<ObTenantEntity> tree = tenantDaoManager.listAllTenantsInSameStandbyRelation(root.getId());
        // Loads every tenant in root's standby relation once and then walks it in memory.
        return findSubtreeTenants(root, tree);
    }

    @Override
    public void attachPrimaryStandbyTenantInfo(List<? extends Tenant> tenants, boolean withObFullVersion) {
        if (!ocpClusterProperty.isMultiClusterModeEnabled()) {
            // Cluster overviews keyed by id; if an id appears twice the first overview is kept.
            Map<Long, ObClusterOverview> allClusters = clusterDaoManager.findAllClusterOverviews().stream()
                    .collect(Collectors.toMap(ObClusterOverview::getId, o -> o, (o1, o2) -> o1));
            Map<Long, String> clusterFullVersionMap = clusterDaoManager.getClusterFullVersion();
            List<ObTenantOverview> allTenants = tenantDaoManager.listAllTenantOverview();
            // Standbys grouped by primary id, with 0 for tenants without a primary, used for the
            // standby lists below.
            Map<Long, List<ObTenantOverview>> primaryTenantMap = allTenants.stream().collect(
                    Collectors.groupingBy(t -> t.getPrimaryTenantId() == null ? 0L : t.getPrimaryTenantId()));
            Map<Long, ObTenantOverview> tenantMap = allTenants.stream()
                    .collect(Collectors.toMap(ObTenantOverview::getId, t -> t));

            // set primary tenant
            for (Tenant tenant : tenants) {
                // A tenant gets a primary link only if it is in the metadb overview list and its
                // primary is there too; a primary on an unknown cluster is passed on with a null
                // overview.
                ObTenantOverview currentTenant = tenantMap.get(tenant.getId());
                if (currentTenant != null) {
                    if (currentTenant.getPrimaryTenantId() != null && tenantMap.containsKey(currentTenant.getPrimaryTenantId())) {
                        ObTenantOverview primaryTenant = tenantMap.get(currentTenant.getPrimaryTenantId());
                        ObClusterOverview clusterOverview = allClusters.get(primaryTenant.getClusterId());
                        tenant.setBasicPrimaryTenant(BasicTenant.fromTenantOverview(primaryTenant, clusterOverview));
                    }
                }
            }

            // set standby tenant list
            for (Tenant tenant : tenants) {
                List<ObTenantOverview> standbyTenants = primaryTenantMap.get(tenant.getId());
                if (CollectionUtils.isNotEmpty(standbyTenants)) {
                    List<BasicTenant> list = new ArrayList<>();

                    for (ObTenantOverview t : standbyTenants) {
                        ObClusterOverview c = allClusters.get(t.getClusterId());
                        // The version for each standby comes from the cluster full-version map,
                        // falling back to the cluster's short version, and is null when the
                        // standby's cluster is unknown.
                        String buildVersion = c == null ? null
                                : clusterFullVersionMap.getOrDefault(t.getClusterId(), c.getObVersion());
                        BasicTenant basicTenant = mapToBasicTenant(t, c, withObFullVersion, buildVersion);
                        list.add(basicTenant);
                    }
                    // Set only when the tenant has at least one standby; tenants without standbys
                    // keep whatever list they already had.
                    tenant.setBasicStandbyTenantList(list);
                }
            }

            // Runs after the primary links above are set, because it only updates those
            // BasicTenant objects.
            if (withObFullVersion) {
                attachPrimaryTenantFullVersion(tenants, allClusters, clusterFullVersionMap);
            }
        } else {
            // In multi-cluster mode the adapter does all of this work and none of the local metadb
            // maps are built.
            mcObTenantOperationAdapter.attachPrimaryStandbyTenantInfo(tenants, withObFullVersion);
        }
    }

    /**
     * Fills LogRestoreInfo for each tenant that lacks one, using one tenant operator per cluster.
     * Failures are logged per cluster or per tenant and never stop the loop, so some tenants may
     * end up without info.
     */
    public void attachStandbyLogRestoreInfo(List<TenantInfo> tenantInfoList) {
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            mcObTenantOperationAdapter.attachStandbyLogRestoreInfo(tenantInfoList);
            return;
        }

        Map<Long, TenantOperator> operatorMap = new HashMap<>();
        // Primary clusters are added as well, because the standby sync delay needs an operator on
        // both the standby's and the primary's cluster.
        Set<Long> clusterIds = tenantInfoList.stream().map(Tenant::getClusterId).collect(Collectors.toSet());
        tenantInfoList.forEach(t -> {
            if (t.getBasicPrimaryTenant() != null) {
                clusterIds.add(t.getBasicPrimaryTenant().getClusterId());
            }
        });
        for (Long clusterId : clusterIds) {
            if (operatorMap.containsKey(clusterId)) {
                continue;
            }
            // A cluster whose operator cannot be built is only logged; its tenants reach the "no
            // operator in map" warning below.
            try {
                TenantOperator tenantOperator = obOperatorFactory.createTenantOperator(clusterId);
                operatorMap.put(clusterId, tenantOperator);
            } catch (Exception ex) {
                log.warn("An exception occurred when creating tenant operator(clusterId={}), just skip.",
                        clusterId, ex);
            }
        }
        log.info("These operators for clusterIds={} have been created.", operatorMap.keySet());

        for (TenantInfo tenantInfo : tenantInfoList) {
            // Tenants that already carry restore info are skipped, so a second call does not query
            // OB again for them.
            if (tenantInfo.getLogRestoreInfo() != null) {
                continue;
            }
            Long clusterId = tenantInfo.getClusterId();
            if (operatorMap.containsKey(clusterId)) {
                TenantOperator tenantOperator = operatorMap.get(clusterId);
                try {
                    LogRestoreInfo logRestoreInfo = new LogRestoreInfo();
                    ObTenant obTenant = tenantOperator.getTenant(tenantInfo.getObTenantId());
                    // Standbys report sync and readable SCN from their OB tenant row. Other roles
                    // report only a sync SCN, taken from getLsLogEndScn with the fixed argument
                    // 1L.
                    if (tenantInfo.getRole() == TenantRole.STANDBY) {
                        logRestoreInfo.setSyncScn(obTenant.getSyncScn());
                        logRestoreInfo.setReadableScn(obTenant.getReadableScn());
                    } else {
                        Long lsLogEndScn = tenantOperator.getLsLogEndScn(tenantInfo.getObTenantId(), 1L);
                        logRestoreInfo.setSyncScn(lsLogEndScn);
                    }

                    if (tenantInfo.getRole() == TenantRole.STANDBY) {
                        // 尝试获取同步延迟时间
                        ObTenantEntity standbyTenantEntity = tenantDaoManager.nullSafeGetTenant(tenantInfo.getId());
                        ObTenantEntity primaryTenantEntity = standbyTenantEntity.getPrimaryTenant();
                        // Delay is computed only when the standby still has a primary and that
                        // primary's cluster has an operator. The result is scaled by 1/1000, so
                        // 2500 becomes 2.5.
                        if (standbyTenantEntity.getPrimaryTenant() != null
                                && operatorMap.containsKey(primaryTenantEntity.getClusterId())) {
                            Optional<Long> syncDelayTime = getStandbyTenantSyncDelayTime(primaryTenantEntity,
                                    standbyTenantEntity,
                                    operatorMap.get(primaryTenantEntity.getClusterId()), tenantOperator);
                            syncDelayTime.ifPresent(delayTime -> logRestoreInfo.setDelayTime(delayTime / 1000.0));
                        }
                        // 获取recovery delay
                        if (TenantValidateUtils.versionSupportStandbyRecoveryDelay(tenantInfo.getObVersion())) {
                            // Inner try so that a recovery delay failure leaves the rest of the
                            // info in place. Dividing by 1000 twice uses integer division: 3500000
                            // becomes 3. A missing source gives null.
                            try {
                                ObLogRestoreSource restoreSource = tenantOperator.getLogRestoreSource(tenantInfo.getObTenantId());
                                Long recoveryDelay = restoreSource == null ? null : restoreSource.getRecoveryDelay();
                                Long recoveryDelaySeconds =
                                        recoveryDelay == null ? null : recoveryDelay / 1000 / 1000;
                                logRestoreInfo.setRecoveryDelaySeconds(recoveryDelaySeconds);
                            } catch (Exception ex) {
                                log.warn("Can't get recovery delay for tenant={} from ob.",
                                        tenantInfo.getName(), ex);
                            }
                        }
                        // 获取租户日志恢复状态
                        if (ObSdkUtils.versionAfter(tenantInfo.getObVersion(), "4.2.0.0")) {
                            List<ObLsLogRestoreStatus> logRestoreStatus = tenantOperator.getLogRestoreStatus(tenantInfo.getObTenantId());
                            logRestoreInfo.setObLsLogRestoreStatusList(logRestoreStatus);
                            logRestoreInfo.setTenantRestoreStatus(TenantRestoreStatus.fromObLsLogRestoreStatusList(logRestoreStatus));
                        } else if (ObSdkUtils.versionAfter(tenantInfo.getObVersion(), "4.1.0.0")) {
                            Long recoveryUntilScn = obTenant.getRecoveryUntilScn();
                            Long syncScn = obTenant.getSyncScn();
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
                    log.warn("Can't get log restore info for tenant={} from ob.",
                            tenantInfo.getName(), ex);
                }
            } else {
                log.warn("Can't get log restore info for tenant={} because there is no operator in map.",
                        tenantInfo.getName());
            }
        }
    }

    /**
     * Copies protection mode and level from OB onto each tenant. Tenants on clusters whose
     * operator could not be built are left unchanged.
     */
    public void attachProtectionModeInfo(List<TenantInfo> tenantInfoList) {
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            mcObTenantOperationAdapter.attachProtectionModeInfo(tenantInfoList);
            return;
        }
        Set<Long> clusterIds = tenantInfoList.stream().map(Tenant::getClusterId).collect(Collectors.toSet());

        Map<Long, TenantOperator> operatorMap = new HashMap<>();
        clusterIds.forEach(id -> {
            try {
                operatorMap.put(id, obOperatorFactory.createTenantOperator(id));
            } catch (Exception ex) {
                log.warn("Init tenant operator of cluster {} failed", id, ex);
            }
        });
        for (TenantInfo tenantInfo : tenantInfoList) {
            // Skips tenants without a real OB id, including the negative placeholder from
            // saveStandbyTenantInfo, and tenants still in CREATING.
            if (tenantInfo.getObTenantId() != null
                    && tenantInfo.getObTenantId() > 0
                    && !TenantStatus.CREATING.equals(tenantInfo.getStatus())) {
                TenantOperator tenantOperator = operatorMap.get(tenantInfo.getClusterId());
                if (tenantOperator != null) {
                    ObTenant tenant = tenantOperator.getTenant(tenantInfo.getObTenantId());
                    tenantInfo.setProtectionMode(tenant.getProtectionMode());
                    tenantInfo.setProtectionLevel(tenant.getProtectionLevel());
                }
            }
        }
    }

    /**
     * Builds the switchover task Context with tenantId as the current primary and the requested
     * standby as the new source. Example: tenantId 5 and standby 9 give TENANT_IDS [5] and a
     * restore target map {5: 9}.
     */
    public Context buildSwitchoverContext(Long tenantId, SwitchoverObTenantParam param,
                                          LogTransportMode logTransportMode) {
        ObTenantEntity primary = tenantDaoManager.nullSafeGetTenant(tenantId);
        Context context = new Context();
        context.put(ContextKey.TENANT_ID, tenantId);
        context.put(ContextKey.PRIMARY_TENANT_ID, tenantId);
        context.put(ContextKey.STANDBY_TENANT_ID, param.getStandbyTenantId());
        context.put(ContextKey.CLUSTER_ID, primary.getClusterId());
        context.put(ContextKey.RESET_LOG_RESTORE_SOURCE_TENANT_ID, param.getStandbyTenantId());
        // Mutable list holding only the primary's id, stored through putLongList for the task.
        List<Long> tenantIdList = Lists.newArrayList();
        Map<Long, Long> tenantId2RestoreTarget = new HashMap<>();
        tenantIdList.add(tenantId);
        tenantId2RestoreTarget.put(tenantId, param.getStandbyTenantId());
        context.putLongList(ContextKey.TENANT_IDS, tenantIdList);
        context.put(ContextKey.TENANT_ID_RESTORE_TARGET_MAP_JSON,
                JsonUtils.toJsonString(tenantId2RestoreTarget));
        // The transport mode is stored by enum name, so readers of the Context must parse it back
        // with the same enum.
        context.put(ContextKey.LOG_TRANSPORT_MODE, logTransportMode.name());
        return context;
    }

    /**
     * Returns false as soon as the max begin-LSN time is not 0L. Otherwise it returns true only
     * when the current and history log stream id sets are equal. Example: current {1, 1001}
     * against history {1, 1001, 1002} gives false.
     */
    public Boolean isTenantLogComplete(ObTenantEntity tenant) {
        TenantOperator tenantOperator = obOperatorFactory.createTenantOperator(tenant.getClusterId());
        Long maxSyncLsn = tenantOperator.getLsMaxBeginLsnTime(tenant.getObTenantId());
        if (maxSyncLsn != 0L) {
            return false;
        }
        StandbyAccessor accessor = obAccessorFactory.createStandbyAccessor(tenant.getId());
        List<ObLogStream> currentLogStreams = accessor.getTenantLogStream();
        List<ObLogStream> historyLogStreams = accessor.getTenantLogStreamHistory();
        Set<Long> currentLsIds = currentLogStreams.stream().map(ObLogStream::getLsId).collect(Collectors.toSet());
        Set<Long> historyLsIds = historyLogStreams.stream().map(ObLogStream::getLsId).collect(Collectors.toSet());
        // 当前日志流集合与历史日志流集合一致
        return currentLsIds.size() == historyLsIds.size() && currentLsIds.containsAll(historyLsIds);
    }

    /**
     * Runs once per zone from the stream in checkCreateTenantReplica. The zone must exist in the
     * cluster, the unit spec must exist, and the unit count must be between 1 and the zone's
     * server count.
     */
    private void validateZoneParam(Long clusterId, CreateTenantParam.ZoneParam zoneParam) {
        ObZoneEntity zoneEntity = clusterDaoManager.nullSafeGetZone(clusterId, zoneParam.getName());
        String unitSpecName = zoneParam.getResourcePool().getUnitSpecName();
        // unit 存在
        illegalArgs(unitSpecService.isExist(unitSpecName),
                ErrorCodes.OB_TENANT_UNIT_SPEC_NAME_NOT_FOUND, unitSpecName);
        // unit 的数量在 zone 中合法
        Long unitCount = zoneParam.getResourcePool().getUnitCount();
        illegalArgs(unitCount > 0, ErrorCodes.OB_TENANT_UNIT_COUNT_NOT_VALID);
        // Example: a zone with 3 servers accepts 1 to 3 units and rejects 4.
        illegalArgs(unitCount <= zoneEntity.getServers().size(), ErrorCodes.OB_TENANT_UNIT_COUNT_EXCEED_ACTIVE_SERVER);
    }

    /**
     * Stores the tenant super user credential, whose user name comes from the tenant mode.
     * Validation is turned off, and createOrReplace overwrites any credential already stored for
     * the same target.
     */
    public void saveSuperPasswordToCredential(long clusterId, String clusterName,
                                              String tenantName, TenantMode mode, String password) {
        String superUser = mode.getSuperUser();

        CreateCredentialParam request = new CreateCredentialParam();
        request.setTargetType(AccessTargetType.OB);
        request.setValidate(false);
        request.setObJdbcCredentialProperty(ObJdbcCredentialProperty
                .builder().clusterId(clusterId).clusterName(clusterName)
                .tenantName(tenantName).username(superUser).password(password)
                .build());
        credentialService.createOrReplaceCredential(request);

    }

    /**
     * Returns empty when the tenant has no primary; otherwise builds operators for both clusters
     * and delegates to the four-argument form.
     */
    public Optional<Long> getStandbyTenantSyncDelayTime(Long tenantId) {
        ObTenantEntity standbyTenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        ObTenantEntity primaryTenantEntity = standbyTenantEntity.getPrimaryTenant();

        if (primaryTenantEntity == null) {
            return Optional.empty();
        }

        TenantOperator standbyOperator = obOperatorFactory.createTenantOperator(standbyTenantEntity.getClusterId());
        TenantOperator primaryOperator = obOperatorFactory.createTenantOperator(primaryTenantEntity.getClusterId());

        return getStandbyTenantSyncDelayTime(primaryTenantEntity, standbyTenantEntity, primaryOperator, standbyOperator);
    }

    /**
     * Any exception from the calculator is logged and turned into an empty result, so callers
     * never see it. The primary's role is passed along with both OB tenant ids.
     */
    public Optional<Long> getStandbyTenantSyncDelayTime(ObTenantEntity primaryTenantEntity,
                                                        ObTenantEntity standbyTenantEntity,
                                                        TenantOperator primaryOperator, TenantOperator standbyOperator) {
        try {
            log.debug("Calculate standby tenant {} sync delay time", standbyTenantEntity.getName());
            long delayTime = StandbySyncDelayCalculator.calculateByObTenantId(
                    primaryTenantEntity.getObTenantId(), standbyTenantEntity.getObTenantId(),
                    primaryOperator, standbyOperator,
                    primaryTenantEntity.getRole());

            return Optional.of(delayTime);
        } catch (Exception ex) {
            log.warn("Can not get messages from ob, calculate standby tenant {} sync delay time failed, will return null.",
                    standbyTenantEntity.getName());
            return Optional.empty();
        }
    }

    /**
     * Sets the full OB version on each tenant's primary link. Primaries on unknown or MOVED_OUT
     * clusters are skipped and keep their current version.
     */
    private void attachPrimaryTenantFullVersion(List<? extends Tenant> tenants,
            Map<Long, ObClusterOverview> allClusters, Map<Long, String> clusterFullVersionMap) {
        for (Tenant tenant : tenants) {
            if (tenant.getBasicPrimaryTenant() != null) {
                BasicTenant primaryTenant = tenant.getBasicPrimaryTenant();
                ObClusterOverview cluster = allClusters.get(primaryTenant.getClusterId());
                if (cluster == null || ObClusterStatus.MOVED_OUT.equals(cluster.getStatus())) {
                    continue;
                }
                // Same fallback as for standbys: the full-version map is preferred, otherwise the
                // cluster's short version is parsed.
                String originalVersion = clusterFullVersionMap.getOrDefault(primaryTenant.getClusterId(), cluster.getObVersion());
                String fullVersion = ObVersion.fromBuildVersion(originalVersion).getFullVersion();
                primaryTenant.setObVersion(fullVersion);
            }
        }
    }

    /**
     * Cluster fields are filled only when an overview exists. The full version is set only when it
     * was asked for and the cluster is not MOVED_OUT, and it is parsed from the buildVersion given
     * by the caller.
     */
    private BasicTenant mapToBasicTenant(ObTenantOverview obTenantEntity, ObClusterOverview clusterOverview,
                                         boolean withDetailClusterMsg, String buildVersion) {
        BasicTenant.BasicTenantBuilder basicTenantBuilder = BasicTenant.builder()
                .tenantId(obTenantEntity.getId())
                .obTenantId(obTenantEntity.getObTenantId())
                .tenantName(obTenantEntity.getName())
                .role(obTenantEntity.getRole())
                .serviceName(obTenantEntity.getServiceName())
                .serviceNameStatus(obTenantEntity.getServiceNameStatus())
                .locality(obTenantEntity.getLocality())
                .status(obTenantEntity.getStatus())
                .logTransportMode(obTenantEntity.getLogTransportMode());
        if (clusterOverview != null) {
            basicTenantBuilder.clusterId(clusterOverview.getId())
                    .obClusterId(clusterOverview.getObClusterId())
                    .clusterName(clusterOverview.getName())
                    .obShortVersion(clusterOverview.getObVersion());
            if (withDetailClusterMsg && !ObClusterStatus.MOVED_OUT.equals(clusterOverview.getStatus())) {
                ObVersion obVersion = ObVersion.fromBuildVersion(buildVersion);
                basicTenantBuilder.obVersion(obVersion.getFullVersion());
            }
        }
        return basicTenantBuilder.build();
    }

    @SuppressWarnings("AlibabaMethodTooLong")
    private void checkTenantLocality(List<CreateTenantParam.ZoneParam> zoneParams, ObTenantEntity primaryTenant) {
        // Only FULL and COLUMNSTORE replicas are counted; other types add to the zone total but to
        // neither count.
        int columnstoreReplicaCount = 0;
        int fullReplicaCount = 0;
        for (CreateTenantParam.ZoneParam zoneParam : zoneParams) {
            ReplicaType replicaType = zoneParam.getReplicaType();
            switch (replicaType) {
                case FULL:
                    fullReplicaCount++;
                    break;
                case COLUMNSTORE:
                    columnstoreReplicaCount++;
                    break;
                default:
                    break;
            }
        }
        int replicaCount = zoneParams.size();

        // 单副本时必须为 FULL 副本，多副本时至少需要 2 个 FULL 副本
        if (replicaCount == 1 && fullReplicaCount != 1) {
            throwException(ErrorCodes.OB_TENANT_FULL_REPLICA_TYPE_EMPTY, 1);
        } else if (replicaCount > 1 && fullReplicaCount < 2) {
            throwException(ErrorCodes.OB_TENANT_FULL_REPLICA_TYPE_EMPTY, 2);
        }

        // 备租户包含列存副本时，主租户也必须包含列存副本
        if (ObjectUtils.isNotEmpty(primaryTenant) & columnstoreReplicaCount > 0) {
            boolean existC = false;
            String locality = primaryTenant.getLocality();
            Map<String, ReplicaType> zoneReplicaTypeMap = LocalityUtils.buildZoneReplicaTypeMap(locality);
            for (ReplicaType replicaType : zoneReplicaTypeMap.values()) {
                if (ObjectUtils.equals(ReplicaType.COLUMNSTORE, replicaType)) {
                    existC = true;
                }
            }
            illegalArgs(existC, ErrorCodes.OB_TENANT_PRIMARY_TENANT_NOT_COLUMNSTORE, primaryTenant.getName());
        }
    }

    /**
     * 校验单机集群的商业版 License 是否开通了指定选项，MULTI_TENANT 选项仅在租户数大于等于 2 时校验
     */
    public void validateStandaloneClusterRequiredOption(ObClusterEntity clusterEntity, ObLicenseOption obLicenseOption) {
        // Only STANDALONE clusters are checked. No license record, or a non-Commercial latest
        // license, also returns without error.
        if (!ClusterMode.STANDALONE.equals(clusterEntity.getClusterMode())) {
            return;
        }
        List<ObLicenseInfoEntity> licenseList = obLicenseRepository
                .findAllByClusterIdIn(Collections.singleton(clusterEntity.getId()));
        if (CollectionUtils.isEmpty(licenseList)) {
            return;
        }
        // When several licenses exist, the one with the latest import time decides.
        ObLicenseInfoEntity obLicenseInfoEntity = licenseList.stream().max(Comparator.comparing(ObLicenseInfoEntity::getImportTime)).orElse(null);
        if (obLicenseInfoEntity == null) {
            return;
        }
        // 只检查商业版
        if (!"Commercial".equals(obLicenseInfoEntity.getLicenseType())) {
            return;
        }
        // For MULTI_TENANT the tenant count is taken from the cluster entity's current tenants, so
        // a cluster with 0 or 1 tenants is not checked.
        if (ObLicenseOption.MULTI_TENANT.equals(obLicenseOption)) {
            List<ObTenantEntity> tenants = clusterEntity.getTenants();
            if (tenants.size() < 2) {
                return;
            }
        }
        List<ObLicenseOption> options = obLicenseInfoEntity.getOptions();
        // A null or empty option list fails, as does a list without the requested option.
        require(CollectionUtils.isNotEmpty(options) && options.contains(obLicenseOption),
                ErrorCodes.OB_STANDALONE_CLUSTER_FEATURE_UNSUPPORTED,
                clusterEntity.getId(), obLicenseOption);
    }
}
