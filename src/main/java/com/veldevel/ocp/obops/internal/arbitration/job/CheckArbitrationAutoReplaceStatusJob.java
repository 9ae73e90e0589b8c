/*
 * Publishes a per-group gauge of auto-replace task health. Each group touched by a failed "Batch
 * auto replace ob cluster arbitration" task gets 0, tagged with that task's id, and every other
 * group gets 1 with task id 0. run first processes the failed tasks and collects the ids of groups
 * that got a 0, then records 1 for the rest. Each task and each group is handled inside
 * Safety.safeExecute. Every line takes its group name, IP and port labels from the first service
 * listed for the group.
 */
package com.veldevel.ocp.obops.internal.arbitration.job;

import com.veldevel.ocp.common.lang.function.Safety;
import com.veldevel.ocp.common.util.MapUtils;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceGroupEntity;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceGroupRepository;
import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.task.model.TaskInstanceOverview;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.monitor.OcpMetricPublishService;
import com.veldevel.ocp.monitor.model.metric.Metric;
import com.veldevel.ocp.monitor.model.metric.MetricLine;
import com.veldevel.ocp.obops.cluster.ArbitrationDaoManager;
import com.veldevel.ocp.service.task.util.Beans;

import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
public class CheckArbitrationAutoReplaceStatusJob {

    private static final String METRIC_NAME = "arbitration_group_auto_replace_task_status";

    public void run() {
        ArbitrationServiceGroupRepository arbitrationServiceGroupRepository =
            Beans.arbitrationServiceGroupRepository();
        TaskInstanceOverviewRepository taskInstanceOverviewRepo =
            BeanUtils.getBean(TaskInstanceOverviewRepository.class);

        List<ArbitrationServiceGroupEntity> arbitrationServiceGroups = arbitrationServiceGroupRepository.findAll();

        // The query filters only by this exact task name and the FAILED state, with no time bound,
        // so an old failed task keeps its groups at 0.
        List<TaskInstanceOverview> taskInstanceOverviews = taskInstanceOverviewRepo
            .findAllByNameAndState("Batch auto replace ob cluster arbitration", TaskState.FAILED);

        // groups with a failed auto replace task get status 0, all others get 1
        Set<Long> failedArbGroups = new HashSet<>();
        // Group ids from each task are merged into failedArbGroups so that the loop below does not
        // also give those groups a 1. A group touched by several failed tasks gets one 0 line per
        // task, each with its own task_id.
        for (TaskInstanceOverview task : taskInstanceOverviews) {
            Safety.safeExecute(() -> recordFailedMetrics(task))
                .map(failedArbGroups::addAll);
        }

        // Healthy groups are recorded with task id 0.
        for (ArbitrationServiceGroupEntity group : arbitrationServiceGroups) {
            if (!failedArbGroups.contains(group.getId())) {
                Safety.safeExecute(() -> {
                    recordMetric(group.getId(), 1, 0L);
                });
            }
        }
    }

    /**
     * Reads the JSON map stored under BATCH_REPLACE_ARBITRATION_TARGET_MAP in the task's
     * arguments. Only its values are used, as arbitration service ids, and they are deduplicated,
     * so {"11":21,"12":21,"13":22} gives ids {21, 22}. The groups of those services are gathered
     * into a set, so each group is logged and recorded with 0 once per task. Their ids are then
     * returned.
     */
    private Set<Long> recordFailedMetrics(TaskInstanceOverview task) {
        String jsonMap = task.getArgument().get(ContextKey.BATCH_REPLACE_ARBITRATION_TARGET_MAP);
        Map<Long, Long> replaceTargetMap = MapUtils.toMap(jsonMap, Long.class, Long.class);
        Set<Long> arbIds = new HashSet<>(replaceTargetMap.values());
        List<ArbitrationServiceEntity> arbitrationServices = Beans.arbitrationDaoManager().listByIdIn(arbIds);

        Set<ArbitrationServiceGroupEntity> arbGroups =
            arbitrationServices.stream().map(ArbitrationServiceEntity::getArbitrationServiceGroup)
                .collect(Collectors.toSet());
        for (ArbitrationServiceGroupEntity group : arbGroups) {
            log.warn("Arbitration group {} auto replace arbitration failed", group.getName());
            recordMetric(group.getId(), 0, task.getId());
        }
        return arbGroups.stream()
            .map(ArbitrationServiceGroupEntity::getId)
            .collect(Collectors.toSet());
    }

    /**
     * No metric is written when the group has no services. The group name label comes from the
     * first service's own group, and the timestamp is the current time in epoch seconds.
     */
    private void recordMetric(Long groupId, Integer status, Long taskId) {
        ArbitrationDaoManager arbitrationDaoManager = Beans.arbitrationDaoManager();
        List<ArbitrationServiceEntity> arbitrationServices = arbitrationDaoManager.listByArbGroupId(groupId);
        if (CollectionUtils.isEmpty(arbitrationServices)) {
            return;
        }
        ArbitrationServiceEntity arbitration = arbitrationServices.get(0);
        ArbitrationServiceGroupEntity group = arbitration.getArbitrationServiceGroup();

        OcpMetricPublishService ocpMetricPublishService = Beans.metricPublishService();
        Map<String, String> labels = new HashMap<>();
        labels.put("app", "OB");
        labels.put("group_name", group.getName());
        labels.put("svr_ip", arbitration.getSvrIp());
        labels.put("svr_port", String.valueOf(arbitration.getSvrPort()));
        // task_id is the failed task's id for a 0 line and "0" for a healthy group.
        labels.put("task_id", String.valueOf(taskId));

        Metric metric = new Metric(METRIC_NAME, labels);
        MetricLine line = new MetricLine(metric, status.intValue(), OffsetDateTime.now().toEpochSecond());
        ocpMetricPublishService.publishSecond(line);
    }
}
