/*
 * Manages groups of arbitration services in the metadata database: it creates, edits, reads, lists
 * and deletes groups, and starts an upgrade of every service in a group as a background task.
 * Every write checks ARBITRATION:UPDATE access on the services involved, and reads filter by
 * ARBITRATION:READ. A service's membership is stored on its own row as a group reference plus a
 * priority, which is the service's 1-based position in the caller's id list. A group's version is
 * derived from its members. Upgrade checks each member, marks them all UPGRADING, and submits an
 * ordered task chain whose steps read their inputs from a shared Context.
 */
package com.veldevel.ocp.obops.internal.arbitration;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.constant.ob.arbitration.ArbitrationServiceStatus;
import com.veldevel.ocp.core.constant.ob.arbitration.AutoReplaceStrategyType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceGroupEntity;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceGroupRepository;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceRepository;
import com.veldevel.ocp.core.model.arbitration.ReplaceStrategy;
import com.veldevel.ocp.core.security.util.ResourceFilterHelper;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.rpm.RpmUtils;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.obops.arbitration.ArbitrationGroupService;
import com.veldevel.ocp.obops.arbitration.model.ArbitrationServiceGroup;
import com.veldevel.ocp.obops.arbitration.model.ArbitrationServiceInfo;
import com.veldevel.ocp.obops.arbitration.model.AutoReplaceStrategy;
import com.veldevel.ocp.obops.arbitration.param.ArbitrationMonitorPortParam;
import com.veldevel.ocp.obops.arbitration.param.CreateArbitrationServiceGroupParam;
import com.veldevel.ocp.obops.arbitration.param.ModifyArbitrationServiceGroupParam;
import com.veldevel.ocp.obops.arbitration.param.UpgradeArbitrationServiceGroupParam;
import com.veldevel.ocp.obops.cluster.ArbitrationDaoManager;
import com.veldevel.ocp.obops.internal.arbitration.helper.ArbitrationMonitorPortUtils;
import com.veldevel.ocp.obops.internal.arbitration.helper.ArbitrationOperationHelper;
import com.veldevel.ocp.obops.internal.arbitration.helper.ArbitrationOperationUtils;
import com.veldevel.ocp.service.task.business.WaitNode;
import com.veldevel.ocp.service.task.business.arbitration.BeginUpgradeArbitrationTask;
import com.veldevel.ocp.service.task.business.arbitration.CleanArbitrationStatusRecordTask;
import com.veldevel.ocp.service.task.business.arbitration.InstallMixArbitrationRpmTask;
import com.veldevel.ocp.service.task.business.arbitration.PrepareUpgradeArbitrationServiceTask;
import com.veldevel.ocp.service.task.business.arbitration.StartArbitrationServiceTask;
import com.veldevel.ocp.service.task.business.arbitration.StopArbitrationServiceTask;
import com.veldevel.ocp.service.task.business.arbitration.UpdateArbitrationGroupVersionTask;
import com.veldevel.ocp.service.task.business.arbitration.UpdateArbitrationServiceInfoTask;
import com.veldevel.ocp.service.task.business.arbitration.UpdateArbitrationServiceStatusTask;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * Spring service bean behind ArbitrationGroupService. Group rows go through
 * ArbitrationServiceGroupRepository, member rows through ArbitrationServiceRepository, and the
 * upgrade path also uses ArbitrationDaoManager for host-level lookups and batch status changes.
 */
@Service
@Slf4j
public class ArbitrationServiceGroupServiceImpl implements ArbitrationGroupService {

    @Resource
    private ArbitrationDaoManager arbitrationDaoManager;

    @Resource
    private ResourceFilterHelper resourceFilterHelper;

    @Resource
    private ArbitrationOperationHelper arbitrationOperationHelper;

    @Resource
    private TaskInstanceManager taskInstanceManager;

    @Resource
    private ArbitrationServiceGroupRepository arbitrationServiceGroupRepository;

    @Resource
    private ArbitrationServiceRepository arbitrationServiceRepository;

    @Transactional(rollbackFor = Exception.class)
    @Override
    public ArbitrationServiceGroup createArbitrationServiceGroup(CreateArbitrationServiceGroupParam param) {
        // Access is checked on the raw ids before any lookup, so a caller without update rights on
        // any listed id is rejected before the name check runs.
        resourceFilterHelper.validateResourcesAccessible("ARBITRATION:UPDATE",
                param.getArbitrationServiceIdList(), id -> id);
        // Group names must be unique; any existing row with the same name fails the request.
        Long count = arbitrationServiceGroupRepository.countByName(param.getName());
        if (count != 0) {
            throw ExceptionUtils.newException(ErrorCodes.ARBITRATION_SERVICE_GROUP_ALREADY_EXISTS, param.getName());
        }

        // Only ids that exist come back, so missing ids simply drop out of the list used below.
        List<ArbitrationServiceEntity> arbitrationServiceEntities =
                arbitrationServiceRepository.findAllById(param.getArbitrationServiceIdList());

        // Exactly one distinct version is required. An empty id list, or ids that all fail to
        // resolve, give zero distinct versions and are rejected here too. For example, versions
        // 4.2.1 and 4.2.1 give a count of 1 and pass, while 4.2.1 and 4.2.2 give 2 and fail.
        long versionCount = arbitrationServiceEntities.stream().map(ArbitrationServiceEntity::getVersion).distinct()
                .count();
        if (versionCount != 1) {
            throw ExceptionUtils.newException(ErrorCodes.ARBITRATION_SERVICE_GROUP_VERSION_NEED_SAME);
        }
        // Every member must be RUNNING; a single service in any other status rejects the whole
        // group.
        long noRunningCount = arbitrationServiceEntities.stream().map(ArbitrationServiceEntity::getStatus)
                .filter(x -> !x.equals(ArbitrationServiceStatus.RUNNING)).count();
        if (noRunningCount != 0) {
            throw ExceptionUtils.newException(ErrorCodes.ARBITRATION_SERVICE_GROUP_STATUS_IS_NOT_RUNNING);
        }

        // The strategy object must be present here. Duration is required and may be at most 3600,
        // so 3600 passes and 3601 fails.
        AutoReplaceStrategy autoReplaceStrategy = param.getAutoReplaceStrategy();
        if (autoReplaceStrategy.getDuration() == null || autoReplaceStrategy.getDuration() > 3600) {
            throw ExceptionUtils.newException(
                    ErrorCodes.ARBITRATION_SERVICE_GROUP_REPLACE_STRATEGY_PARAM_IS_INVALID);
        }
        // A threshold is only optional for the DEFAULT strategy type; every other type needs one.
        if (!AutoReplaceStrategyType.DEFAULT.equals(autoReplaceStrategy.getStrategyType()) &&
                autoReplaceStrategy.getThreshold() == null) {
            throw ExceptionUtils.newException(
                    ErrorCodes.ARBITRATION_SERVICE_GROUP_REPLACE_STRATEGY_PARAM_IS_INVALID);
        }

        ArbitrationServiceGroupEntity arbitrationServiceGroupEntity = new ArbitrationServiceGroupEntity();
        arbitrationServiceGroupEntity.setName(param.getName());
        arbitrationServiceGroupEntity.setAutoReplaceEnabled(param.getAutoReplace());
        arbitrationServiceGroupEntity
                .setAutoReplaceStrategy(mapToAutoReplaceStrategyDto(param.getAutoReplaceStrategy()));
        // All members share one version after the check above, so this stores that shared version.
        arbitrationServiceGroupEntity.setVersion(getGroupVersion(arbitrationServiceEntities));
        arbitrationServiceGroupEntity.setDescription(param.getDescription());
        // The group is saved before the members are linked, so each service row can reference the
        // persisted group.
        arbitrationServiceGroupRepository.save(arbitrationServiceGroupEntity);

        for (ArbitrationServiceEntity arbitrationServiceEntity : arbitrationServiceEntities) {
            arbitrationServiceEntity.setArbitrationServiceGroup(arbitrationServiceGroupEntity);
            // Priority follows the order of the requested id list, not the order in which
            // findAllById returned the rows.
            arbitrationServiceEntity
                    .setPriority(getServicePriority(param.getArbitrationServiceIdList(),
                            arbitrationServiceEntity.getId()));
        }
        arbitrationServiceRepository.saveAll(arbitrationServiceEntities);

        return ArbitrationOperationUtils.mapToGroupModel(arbitrationServiceGroupEntity, arbitrationServiceEntities);
    }

    /**
     * Returns the 1-based position of the id in the list. For the list [7, 3, 9] and the id 3, the
     * loop matches at i = 1 and returns 2. Returns null when the id is absent. If an id appears
     * twice, the first position wins.
     */
    private Integer getServicePriority(List<Long> arbitrationServiceIdList, Long arbitrationServiceId) {
        for (int i = 0; i < arbitrationServiceIdList.size(); i++) {
            if (arbitrationServiceId.equals(arbitrationServiceIdList.get(i))) {
                return i + 1;
            }
        }
        return null;
    }

    /**
     * Picks the lexicographically smallest version string among the members, compared as plain
     * text. An empty member list yields an empty string.
     */
    private String getGroupVersion(List<ArbitrationServiceEntity> arbitrationServiceEntities) {
        return arbitrationServiceEntities.stream().map(ArbitrationServiceEntity::getVersion)
                .min(String::compareTo).orElse("");
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public ArbitrationServiceGroup modifyArbitrationServiceGroup(Long id,
            ModifyArbitrationServiceGroupParam param) {
        // A missing group is not an error: the method returns null and changes nothing.
        ArbitrationServiceGroupEntity arbitrationServiceGroupEntity =
                arbitrationServiceGroupRepository.findById(id).orElse(null);
        if (arbitrationServiceGroupEntity == null) {
            return null;
        }

        List<ArbitrationServiceEntity> newArbitrationServiceEntities =
                arbitrationServiceRepository.findAllById(param.getArbitrationServiceIdList());
        // Access is checked on the resolved rows, so an id that does not exist is not checked
        // here. It does not end up in the new membership either.
        resourceFilterHelper.validateResourcesAccessible("ARBITRATION:UPDATE",
                newArbitrationServiceEntities, ArbitrationServiceEntity::getId);

        // The name conflict check excludes rows that carry the group's current name, so keeping
        // the same name does not count as a clash.
        Long count = arbitrationServiceGroupRepository.countByNameAndNameNot(param.getName(),
                arbitrationServiceGroupEntity.getName());
        if (count != 0) {
            throw ExceptionUtils.newException(ErrorCodes.ARBITRATION_SERVICE_GROUP_ALREADY_EXISTS, param.getName());
        }

        // A modify request must still list at least one member; it cannot empty the group.
        if (CollectionUtils.isEmpty(param.getArbitrationServiceIdList())) {
            throw ExceptionUtils.newException(ErrorCodes.ARBITRATION_SERVICE_GROUP_IS_NULL);
        }
        List<ArbitrationServiceEntity> arbitrationServiceEntities =
                arbitrationServiceRepository.findAllById(param.getArbitrationServiceIdList());
        // Same single-version rule as in create. Unlike create, members are not required to be
        // RUNNING here.
        long versionCount = arbitrationServiceEntities.stream().map(ArbitrationServiceEntity::getVersion).distinct()
                .count();
        if (versionCount != 1) {
            throw ExceptionUtils.newException(ErrorCodes.ARBITRATION_SERVICE_GROUP_VERSION_NEED_SAME);
        }
        // A service may join only if it has no group or already belongs to this one. Taking a
        // service from another group is refused rather than silently moved.
        if (!(arbitrationServiceEntities.stream().map(ArbitrationServiceEntity::getArbitrationServiceGroup)
                .allMatch(x -> x == null || (id).equals(x.getId())))) {
            throw ExceptionUtils.newException(
                    ErrorCodes.ARBITRATION_SERVICE_GROUP_NOT_ALLOW_ADD_ARBITRATION_FOR_OTHER_GROUP);
        }
        // On modify the strategy is optional. It is only validated, with the same limits as
        // create, when the caller sends one.
        AutoReplaceStrategy autoReplaceStrategy = param.getAutoReplaceStrategy();
        if (autoReplaceStrategy != null
                && (autoReplaceStrategy.getDuration() == null || autoReplaceStrategy.getDuration() > 3600)) {
            throw ExceptionUtils.newException(
                    ErrorCodes.ARBITRATION_SERVICE_GROUP_REPLACE_STRATEGY_PARAM_IS_INVALID);
        }
        if (autoReplaceStrategy != null
                && !AutoReplaceStrategyType.DEFAULT.equals(autoReplaceStrategy.getStrategyType()) &&
                autoReplaceStrategy.getThreshold() == null) {
            throw ExceptionUtils.newException(
                    ErrorCodes.ARBITRATION_SERVICE_GROUP_REPLACE_STRATEGY_PARAM_IS_INVALID);
        }

        // Fields are patched individually: a blank name or a null value leaves the stored value
        // unchanged.
        if (StringUtils.isNotBlank(param.getName())) {
            arbitrationServiceGroupEntity.setName(param.getName());
        }
        if (param.getAutoReplace() != null) {
            arbitrationServiceGroupEntity.setAutoReplaceEnabled(param.getAutoReplace());
        }
        if (param.getAutoReplaceStrategy() != null) {
            arbitrationServiceGroupEntity
                    .setAutoReplaceStrategy(mapToAutoReplaceStrategyDto(param.getAutoReplaceStrategy()));
        }
        if (param.getDescription() != null) {
            arbitrationServiceGroupEntity.setDescription(param.getDescription());
        }
        // The version is always recomputed from the requested members, even when the member list
        // is unchanged.
        arbitrationServiceGroupEntity.setVersion(getGroupVersion(newArbitrationServiceEntities));
        arbitrationServiceGroupRepository.save(arbitrationServiceGroupEntity);

        // At this point the members' group references have not been changed yet, so this query
        // returns the current membership. It is compared against the requested list below.
        List<ArbitrationServiceEntity> oldArbitrationServiceEntities = arbitrationServiceRepository
                .findByArbitrationServiceGroup(arbitrationServiceGroupEntity);
        List<ArbitrationServiceEntity> updateArbitrationServiceEntities = new ArrayList<>();
        // Current members missing from the new list are found with List.contains, which compares
        // entities by their equals method. Each of them is detached, with group and priority
        // cleared, so it becomes free to join another group.
        List<ArbitrationServiceEntity> needSetNullArbService = oldArbitrationServiceEntities.stream()
                .filter(x -> !newArbitrationServiceEntities.contains(x)).collect(Collectors.toList());
        for (ArbitrationServiceEntity arbitrationServiceEntity : needSetNullArbService) {
            arbitrationServiceEntity.setArbitrationServiceGroup(null);
            arbitrationServiceEntity.setPriority(null);
        }
        updateArbitrationServiceEntities.addAll(needSetNullArbService);

        // Every requested member is reassigned to this group, and its priority is reset from its
        // position in the new list.
        for (ArbitrationServiceEntity newArbitrationServiceEntity : newArbitrationServiceEntities) {
            newArbitrationServiceEntity.setPriority(getServicePriority(param.getArbitrationServiceIdList(),
                    newArbitrationServiceEntity.getId()));
            newArbitrationServiceEntity.setArbitrationServiceGroup(arbitrationServiceGroupEntity);
        }
        // Detached and retained members are written together in one saveAll call.
        updateArbitrationServiceEntities.addAll(newArbitrationServiceEntities);
        arbitrationServiceRepository.saveAll(updateArbitrationServiceEntities);

        return ArbitrationOperationUtils.mapToGroupModel(arbitrationServiceGroupEntity, newArbitrationServiceEntities);
    }

    /**
     * Copies the three strategy fields into the persisted ReplaceStrategy form without checking
     * them. Callers validate duration and threshold beforehand.
     */
    private ReplaceStrategy mapToAutoReplaceStrategyDto(AutoReplaceStrategy autoReplaceStrategy) {
        ReplaceStrategy autoReplaceStrategyDto = new ReplaceStrategy();
        autoReplaceStrategyDto.setStrategyType(autoReplaceStrategy.getStrategyType());
        autoReplaceStrategyDto.setDuration(autoReplaceStrategy.getDuration());
        autoReplaceStrategyDto.setThreshold(autoReplaceStrategy.getThreshold());
        return autoReplaceStrategyDto;
    }

    @Override
    public ArbitrationServiceGroup getArbitrationServiceGroup(Long id) {
        // Loads every service and keeps those the caller may read. If there are none, the result
        // is null, the same as for a missing group.
        List<ArbitrationServiceEntity> readableArbitrationService = resourceFilterHelper.getAccessibleResources(
                "ARBITRATION:READ", arbitrationServiceRepository.findAll(),
                ArbitrationServiceEntity::getId);
        if (CollectionUtils.isEmpty(readableArbitrationService)) {
            return null;
        }

        ArbitrationServiceGroupEntity entity = arbitrationServiceGroupRepository.findById(id).orElse(null);
        if (entity == null) {
            return null;
        }

        List<ArbitrationServiceEntity> arbitrationServiceEntities = arbitrationServiceRepository
                .findByArbitrationServiceGroup(entity);
        // The caller needs read access to at least one member. A group whose members are all
        // unreadable, or a group with no members at all, is refused with a permission error.
        if (arbitrationServiceEntities.stream().noneMatch(readableArbitrationService::contains)) {
            throw ExceptionUtils.newException(ErrorCodes.COMMON_PERMISSION_DENIED);
        }
        ArbitrationServiceGroup arbitrationServiceGroup =
                ArbitrationOperationUtils.mapToGroupModel(entity, arbitrationServiceEntities);
        // Each model entry is matched back to its entity by IP and port. The helper then attaches
        // tenant and degraded log stream details to the model.
        for (ArbitrationServiceInfo arbitrationServiceInfo : arbitrationServiceGroup.getArbitrationServices()) {
            ArbitrationServiceEntity arbitrationServiceEntity =
                    arbitrationServiceEntities.stream()
                            .filter(x -> x.getSvrIp().equals(arbitrationServiceInfo.getSvrIp()) &&
                                    x.getSvrPort().equals(arbitrationServiceInfo.getSvrPort()))
                            .findFirst().orElse(null);
            arbitrationOperationHelper.attachTenantAndDegradedObLogStream(arbitrationServiceEntity,
                    arbitrationServiceInfo);
        }
        return arbitrationServiceGroup;
    }

    @Override
    public Page<ArbitrationServiceGroup> listArbitrationServiceGroups(String keyword,
            List<ArbitrationServiceStatus> status, Pageable pageable) {
        // A null status filter means every status.
        if (status == null) {
            status = ArbitrationServiceStatus.listAll();
        }
        List<ArbitrationServiceEntity> readableArbitrationService = resourceFilterHelper.getAccessibleResources(
                "ARBITRATION:READ", arbitrationServiceRepository.findAll(),
                ArbitrationServiceEntity::getId);

        // Returns an empty page without querying groups when the caller can read no services.
        if (CollectionUtils.isEmpty(readableArbitrationService)) {
            return Page.empty();
        }
        List<Long> readableArbitrationServiceIds = readableArbitrationService.stream()
                .map(ArbitrationServiceEntity::getId).collect(Collectors.toList());
        // A blank keyword is normalised to an empty string before it is passed to the query. The
        // readable service ids are passed in as well, so the query can restrict groups by readable
        // members.
        Page<ArbitrationServiceGroupEntity> groupEntities = arbitrationServiceGroupRepository
                .findAllByKeywordPageable(StringUtils.isBlank(keyword) ? "" : keyword, status,
                        readableArbitrationServiceIds, pageable);

        List<ArbitrationServiceGroupEntity> arbitrationServiceGroupEntitiesContent = groupEntities.getContent();
        // Members of all groups on this page are loaded in one query and then bucketed by group
        // entity. This avoids a separate lookup per group.
        List<ArbitrationServiceEntity> serviceEntities = arbitrationServiceRepository
                .findByArbitrationServiceGroupIn(arbitrationServiceGroupEntitiesContent);
        Map<ArbitrationServiceGroupEntity, List<ArbitrationServiceEntity>> map = serviceEntities.stream()
                .collect(Collectors.groupingBy(ArbitrationServiceEntity::getArbitrationServiceGroup));

        Page<ArbitrationServiceGroup> arbitrationServiceGroups =
                groupEntities.map(x -> ArbitrationOperationUtils.mapToGroupModel(x, map.get(x)));
        // Removes members the caller cannot read from each returned group. A group can therefore
        // show fewer services than it actually holds.
        for (ArbitrationServiceGroup arbitrationServiceGroup : arbitrationServiceGroups.getContent()) {
            arbitrationServiceGroup.getArbitrationServices()
                    .removeIf(x -> !readableArbitrationServiceIds.contains(x.getId()));
        }
        return arbitrationServiceGroups;
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public void deleteArbitrationServiceGroup(Long id) {
        // Deleting a group that does not exist is a no-op.
        ArbitrationServiceGroupEntity groupEntity = arbitrationServiceGroupRepository.findById(id).orElse(null);
        if (groupEntity == null) {
            return;
        }
        List<ArbitrationServiceEntity> arbitrationServiceEntities = arbitrationServiceRepository
                .findByArbitrationServiceGroup(groupEntity);
        // The caller needs update access on every current member; one inaccessible service blocks
        // the deletion.
        resourceFilterHelper.validateResourcesAccessible("ARBITRATION:UPDATE",
                arbitrationServiceEntities, ArbitrationServiceEntity::getId);

        // Services are detached rather than deleted. Only the group row is removed, and the
        // services keep existing without a group or priority.
        for (ArbitrationServiceEntity arbitrationServiceEntity : arbitrationServiceEntities) {
            arbitrationServiceEntity.setArbitrationServiceGroup(null);
            arbitrationServiceEntity.setPriority(null);
        }
        arbitrationServiceGroupRepository.deleteById(id);
        arbitrationServiceRepository.saveAll(arbitrationServiceEntities);
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public TaskInstance upgradeArbitrationServiceGroup(Long id, UpgradeArbitrationServiceGroupParam param) {
        log.info("Upgrade arbitration group {}", id);
        // Members are loaded through the DAO manager by group id. An unknown or empty group yields
        // an empty list, which leads to a task with no service ids.
        List<ArbitrationServiceEntity> arbitrationServices = arbitrationDaoManager.listByArbGroupId(id);
        resourceFilterHelper.validateResourcesAccessible("ARBITRATION:UPDATE", arbitrationServices,
                ArbitrationServiceEntity::getId);
        ObVersion obVersion = new ObVersion(param.getFullVersion());
        // arbitration service id -> rpm name
        Map<Long, String> obRpmMap = new HashMap<>();
        // Maps service id to the requested monitor port. It is empty when the request has no port
        // configs.
        Map<Long, Integer> monitorPortMap = buildMonitorPortMap(param, arbitrationServices);
        // key: host id + ":" + monitor port
        Set<String> requestedHostPorts = new HashSet<>();
        for (ArbitrationServiceEntity arb : arbitrationServices) {
            // Every member must be RUNNING, must have no degraded tenant, and must accept the
            // target version. Any single failure aborts before anything is changed.
            ArbitrationOperationUtils.checkArbitrationStatusIn(arb,
                    Collections.singletonList(ArbitrationServiceStatus.RUNNING));
            arbitrationOperationHelper.checkNotDegradedTenant(arb.getId());
            arbitrationOperationHelper.checkArbitrationUpgradeVersion(arb, obVersion);
            Integer requestedMonitorPort = monitorPortMap.get(arb.getId());
            // The requested port is checked against every service already on the same host.
            ArbitrationMonitorPortUtils.validateUpgradeMonitorPort(
                    arb, obVersion.getShortVersion(), requestedMonitorPort,
                    arbitrationDaoManager.listByHostId(arb.getHost().getId()));
            // This check also rejects two services in this request that ask for the same port on
            // the same host. For example, two services on host 5 that both request port 2881
            // produce the key "5:2881" twice. The second Set.add returns false, which raises the
            // occupied-port error.
            if (requestedMonitorPort != null) {
                String hostPort = arb.getHost().getId() + ":" + requestedMonitorPort;
                ExceptionUtils.require(requestedHostPorts.add(hostPort),
                        ErrorCodes.ARBITRATION_MONITOR_PORT_ALREADY_BE_OCCUPIED, requestedMonitorPort);
            }
            // The RPM name is built per service from the target version, the host's architecture
            // and the requested operating system. Services on different architectures therefore
            // get different package names.
            String rpmName = RpmUtils.buildObRpmName(obVersion.getFullVersion(),
                    arb.getHost().getArchitecture(),
                    param.getOperatingSystem(), "");
            obRpmMap.put(arb.getId(), rpmName);
        }

        // Package availability is checked once for all members, after every member has passed its
        // own checks.
        arbitrationOperationHelper.checkArbRpmExists(arbitrationServices, param.getFullVersion(),
                param.getOperatingSystem());
        List<Long> arbIdList = arbitrationServices.stream().map(ArbitrationServiceEntity::getId)
                .collect(Collectors.toList());

        Context context = new Context();
        // The per-service package names travel to the install step as JSON under MIX_RPM_NAMES.
        context.put(ContextKey.MIX_RPM_NAMES, JsonUtils.toJsonString(obRpmMap));
        context.putLongList(ContextKey.ARBITRATION_SERVICE_IDS, arbIdList);
        context.put(ContextKey.ARBITRATION_SERVICE_GROUP_ID, id);
        context.put(ContextKey.TARGET_ARBITRATION_VERSION, obVersion.getFullVersion());
        // The monitor port map goes into the context only when at least one port was requested.
        if (!monitorPortMap.isEmpty()) {
            context.put(ContextKey.ARBITRATION_MONITOR_PORT_MAP, JsonUtils.toJsonString(monitorPortMap));
        }

        // Former and target status are both RUNNING, so the later status step returns the services
        // to RUNNING after the upgrade.
        context.put(ContextKey.FORMER_ARBITRATION_STATUS, ArbitrationServiceStatus.RUNNING.name());
        context.put(ContextKey.TARGET_ARBITRATION_STATUS, ArbitrationServiceStatus.RUNNING.name());
        // The members are marked UPGRADING before the task is submitted. Because the method is
        // transactional with rollbackFor Exception, a failure from submission below rolls back
        // changes made in this transaction.
        arbitrationDaoManager.batchUpdateArbitrationStatus(arbIdList, ArbitrationServiceStatus.UPGRADING);

        // Steps run in andThen order: prepare, stop, begin, install the package, start, refresh
        // service info, set the group version, update statuses, then clean the status records. The
        // WaitNode entries sit between these phases. Steps given ARBITRATION_SERVICE_IDS are bound
        // to that context key; the others take no key argument.
        TemplateBuilder builder = new TemplateBuilder().name("Upgrade arbitration service group");
        builder
                .andThen(new PrepareUpgradeArbitrationServiceTask(), ContextKey.ARBITRATION_SERVICE_IDS)
                .andThen(new WaitNode())
                .andThen(new StopArbitrationServiceTask(), ContextKey.ARBITRATION_SERVICE_IDS)
                .andThen(new BeginUpgradeArbitrationTask())
                .andThen(new InstallMixArbitrationRpmTask(), ContextKey.ARBITRATION_SERVICE_IDS)
                .andThen(new WaitNode())
                .andThen(new StartArbitrationServiceTask(), ContextKey.ARBITRATION_SERVICE_IDS)
                .andThen(new WaitNode())
                .andThen(new UpdateArbitrationServiceInfoTask(), ContextKey.ARBITRATION_SERVICE_IDS)
                .andThen(new UpdateArbitrationGroupVersionTask())
                .andThen(new UpdateArbitrationServiceStatusTask(), ContextKey.ARBITRATION_SERVICE_IDS)
                .andThen(new CleanArbitrationStatusRecordTask());
        // The chain is submitted as a manual task, and its instance is returned to the caller.
        return taskInstanceManager.submitManualTask(builder.build(), context);
    }

    /**
     * Turns the optional per-service port configs into a map from service id to port.
     */
    private Map<Long, Integer> buildMonitorPortMap(UpgradeArbitrationServiceGroupParam param,
            List<ArbitrationServiceEntity> arbitrationServices) {
        Map<Long, Integer> monitorPortMap = new HashMap<>();
        if (CollectionUtils.isEmpty(param.getMonitorPortConfigs())) {
            return monitorPortMap;
        }
        Set<Long> arbitrationServiceIds = arbitrationServices.stream().map(ArbitrationServiceEntity::getId)
                .collect(Collectors.toSet());
        // Three rule breaks are collected, and any of them fails with one illegal-argument error
        // naming monitorPortConfigs: a null entry, an id outside this group, or the same id twice.
        // For example, group members {1, 2} with configs for ids [1, 1] give a list size of 2
        // against a set size of 1, which counts as a duplicate.
        boolean containsNullConfig = param.getMonitorPortConfigs().stream().anyMatch(Objects::isNull);
        List<Long> idsInParam = param.getMonitorPortConfigs().stream().filter(Objects::nonNull)
                .map(ArbitrationMonitorPortParam::getArbitrationServiceId).toList();
        boolean containsUnknownArbitrationServiceId = idsInParam.stream()
                .anyMatch(arbitrationServiceId -> !arbitrationServiceIds.contains(arbitrationServiceId));
        boolean containsDuplicateConfig = idsInParam.size() != new HashSet<>(idsInParam).size();
        ExceptionUtils.require(
                !(containsNullConfig || containsUnknownArbitrationServiceId || containsDuplicateConfig),
                ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "monitorPortConfigs");
        // A config whose port is null still stores a null value. The upgrade loop then reads null
        // for that service, so no host-port reservation is made for it.
        param.getMonitorPortConfigs().forEach(
                config -> monitorPortMap.put(config.getArbitrationServiceId(), config.getMonitorPort()));
        return monitorPortMap;
    }

}
