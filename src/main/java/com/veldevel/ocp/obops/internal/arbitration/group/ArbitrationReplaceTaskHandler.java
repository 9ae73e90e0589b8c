/*
 * Runs every analyzer, marks the chosen clusters as operating, and submits one task that prepares,
 * replaces and then updates cluster status for all of them. Analysis, the status change and the
 * submission run inside one transaction. After submission, an operation alarm names every affected
 * cluster and the task id.
 */
package com.veldevel.ocp.obops.internal.arbitration.group;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.operation.OperationAlarmService;
import com.veldevel.ocp.service.operation.model.CreateAlarmParams;
import com.veldevel.ocp.service.task.business.cluster.BatchReplaceArbitrationTask;
import com.veldevel.ocp.service.task.business.cluster.BatchUpdateObClusterStatusTask;
import com.veldevel.ocp.service.task.business.cluster.PrepareBatchReplaceArbitrationTask;
import com.veldevel.ocp.service.util.AuthUtils;

import jakarta.annotation.Resource;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Component
public class ArbitrationReplaceTaskHandler {

    @Resource
    private TaskInstanceManager taskInstanceManager;

    @Resource
    private ClusterDaoManager clusterDaoManager;

    @Resource
    private OperationAlarmService operationAlarmService;

    /**
     * With rollbackFor = Exception.class, any exception thrown here, checked or not, rolls back
     * the status change when the method is called through the Spring proxy.
     */
    @Transactional(rollbackFor = Exception.class)
    public void analyzeAndSubmitReplaceTask(List<ArbitrationReplaceAnalyzer> analyzers) {
        log.info("Analyze and submit replace arbitration task");
        // run as the system user
        AuthUtils.asUser("system");
        // Each analyzer already drops clusters that have no target, so every result here has both
        // a cluster and a target arbitration.
        List<ArbReplaceAnalyzeResult> replaceAnalyzeResults = analyzers.stream()
                .flatMap(analyzer -> analyzer.analyzeReplaceTarget().stream())
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(replaceAnalyzeResults)) {
            log.info("No clusters need replace arbitration");
            return;
        }

        // Keys are cluster entity ids and values are arbitration ids; toMap throws on a duplicate
        // key, so a cluster returned by two analyzers stops the method before any status is
        // changed.
        Map<Long, Long> clusterReplaceTargetMap = replaceAnalyzeResults.stream()
                .collect(Collectors.toMap(
                        r -> r.getObCluster().getId(),
                        r -> r.getTargetArbitration().getId()));
        log.info("Batch replace arbitration target map:{}", clusterReplaceTargetMap);

        List<Long> clusterIds = replaceAnalyzeResults.stream()
                .map(result -> result.getObCluster().getId())
                .collect(Collectors.toList());
        // prepare cluster status
        clusterDaoManager.batchUpdateClusterStatus(clusterIds, ObClusterStatus.OPERATING);

        // Carries the cluster ids, RUNNING as both the target and the former status, and the
        // target map serialized to JSON.
        Context context = new Context();
        context.putLongList(ContextKey.CLUSTER_IDS, clusterIds);
        context.put(ContextKey.TARGET_CLUSTER_STATUS, ObClusterStatus.RUNNING.getValue());
        context.put(ContextKey.FORMER_CLUSTER_STATUS, ObClusterStatus.RUNNING.getValue());
        context.put(ContextKey.BATCH_REPLACE_ARBITRATION_TARGET_MAP, JsonUtils.toJsonString(clusterReplaceTargetMap));

        TemplateBuilder builder = new TemplateBuilder();
        // Steps run in the order they are added: prepare, replace, then update cluster status.
        builder.name("Batch auto replace ob cluster arbitration")
                .andThen(new PrepareBatchReplaceArbitrationTask())
                .andThen(new BatchReplaceArbitrationTask())
                .andThen(new BatchUpdateObClusterStatusTask());
        TaskInstance taskInstance = taskInstanceManager.submitManualTask(builder.build(), context);
        // The alarm is sent only after submission succeeds, so it can carry the task id.
        sendOperationAlarm(replaceAnalyzeResults, taskInstance.getId());
        log.info("Submit batch replace arbitration task, task id:{}", taskInstance.getId());
    }

    /**
     * Uses the first result's cluster for the alarm's cluster name and ob cluster id and passes
     * all cluster names separately; the list is never empty because the caller returns early when
     * there are no results.
     */
    private void sendOperationAlarm(List<ArbReplaceAnalyzeResult> replaceAnalyzeResults, Long taskId) {
        log.info("Send ob auto replace arbitration alarm");

        List<String> clusterNames = replaceAnalyzeResults.stream()
                .map(result -> result.getObCluster().getName())
                .collect(Collectors.toList());
        ObClusterEntity cluster = replaceAnalyzeResults.get(0).getObCluster();
        CreateAlarmParams params = new CreateAlarmParams();
        // Matches the system user the handler runs as.
        params.setOperator("system");
        params.setClusterName(cluster.getName());
        params.setObClusterId(cluster.getObClusterId());
        params.setTaskId(taskId);

        operationAlarmService.sendAutoReplaceArbitrationAlarm(params, clusterNames);
    }
}
