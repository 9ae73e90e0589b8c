/*
 * Integration tests for three periodic arbitration jobs, each driven by calling its run() directly
 * on the test thread. The first checks that the service process probe sets the service status and
 * publishes an availability point. The second checks that a cluster whose arbitration service was
 * lost moves to the next member of its group. The third checks that a group's auto replace task
 * status is reported as a metric. Services, groups and clusters come from the
 * ArbitrationJobTestSupport helpers, and results are read back from the metadb repositories, the
 * task manager and stored metric samples. Each metrics query starts at an epoch second taken
 * before the job ran, so points left by earlier tests are ignored.
 */
package com.veldevel.ocp.obops.internal.arbitration.job;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.constant.ob.arbitration.ArbitrationServiceStatus;
import com.veldevel.ocp.core.constant.ob.arbitration.AutoReplaceStrategyType;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.metadb.repo.alarm.AlarmEntity;
import com.veldevel.ocp.core.metadb.repo.alarm.AlarmRepository;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricSampleEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricSampleRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.monitordb.repo.ob.ObServerArbitrationStatusEntity;
import com.veldevel.ocp.core.monitordb.repo.ob.ObServerArbitrationStatusRepository;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.executor.model.ob.request.StartArbitrationProcessRequest;
import com.veldevel.ocp.obops.arbitration.ArbitrationGroupService;
import com.veldevel.ocp.obops.arbitration.model.AutoReplaceStrategy;
import com.veldevel.ocp.obops.arbitration.param.CreateArbitrationServiceGroupParam;
import com.veldevel.ocp.obops.internal.arbitration.ArbitrationJobTestSupport;
import com.veldevel.ocp.obsdk.enums.ObArbitrationStatus;
import com.veldevel.ocp.obsdk.operator.arbitration.model.ObArbitrationService;
import com.veldevel.ocp.service.task.business.cluster.BatchReplaceArbitrationTask;
import com.veldevel.ocp.service.task.business.cluster.BatchUpdateObClusterStatusTask;
import com.veldevel.ocp.service.task.business.cluster.PrepareBatchReplaceArbitrationTask;
import com.veldevel.ocp.service.util.AuthUtils;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ArbitrationPeriodicJobTest extends ArbitrationJobTestSupport {

    /**
     * Name of the batch replace template. reportsFailedAutoReplace submits a manual task under
     * this name, then expects the status job to report that task for the failed group.
     */
    private static final String REPLACE_TASK = "Batch auto replace ob cluster arbitration";

    @Autowired
    private ArbitrationGroupService groupService;
    @Autowired
    private MetricSampleRepository metricSampleRepository;
    @Autowired
    private AlarmRepository alarmRepository;
    @Autowired
    private ObServerArbitrationStatusRepository statusRepository;

    /**
     * J17: a service whose process is gone turns UNAVAILABLE (the transition is recorded with its cause, J20)
     * and back to RUNNING once it runs again; each probe publishes the availability point.
     */
    @Test
    void probesServiceProcess() {
        ArbitrationServiceEntity service = newService(OB_VERSION);
        // Epoch seconds taken before either probe, so both availability points fall inside the
        // window that metrics reads.
        long since = System.currentTimeMillis() / 1000;
        kill(service);

        // The first probe runs while the process is stopped, so it must record UNAVAILABLE
        // together with a diagnosis.
        new CheckAllArbitrationServiceJob().run();

        assertThat(arbitrationDaoManager.nullSafeGet(service.getId()).getStatus())
                .isEqualTo(ArbitrationServiceStatus.UNAVAILABLE);
        assertThat(arbitrationService.getArbitrationService(service.getId()).getStatusAnalysis().getDiagnosisType())
                .isEqualTo("ARBITRATION_SERVICE_PROCESS_NOT_EXIST");
        // Restarts the process through the host's agent executor with the same home, user and
        // port, so the second probe finds it running.
        remoteExecutorFactory.createAgentExecutor(service.getHost().getId()).startArbitrationProcess(
                StartArbitrationProcessRequest.builder().installPath(ARB_HOME).runPath(ARB_HOME).runUser(RUN_USER)
                        .svrPort(ARB_PORT).parameters(Map.of()).build());

        new CheckAllArbitrationServiceJob().run();

        assertThat(arbitrationDaoManager.nullSafeGet(service.getId()).getStatus())
                .isEqualTo(ArbitrationServiceStatus.RUNNING);
        // Points come back in timestamp order: 0.0 from the probe that found no process, then 1.0
        // from the probe after the restart.
        assertThat(metrics("arbitration_service_available", since, "svr_ip", service.getSvrIp()))
                .extracting(MetricSampleEntity::getValue).containsExactly(0.0, 1.0);
    }

    /**
     * J18: the servers of a cluster lost their arbitration service for longer than the group allows; the
     * cluster moves to the next service of the group in one task, with an alarm, and its records go.
     */
    @Test
    void replacesLostArbitrationService() {
        ArbitrationServiceEntity lost = newService(OB_VERSION);
        ArbitrationServiceEntity next = newService(OB_VERSION);
        // lost is listed before next in the group, so next is the service the cluster is expected
        // to move to.
        group(new AutoReplaceStrategy(AutoReplaceStrategyType.DEFAULT, 60, null), lost, next);
        ObClusterEntity cluster = linkedCluster(lost, 1);
        kill(lost);
        long now = System.currentTimeMillis() / 1000;
        // Every server of the cluster gets two status rows: ACTIVE at now minus 300 seconds and
        // INACTIVE at now. This gives each server a history in which it was last active five
        // minutes ago.
        cluster.getServers().forEach(s -> Stream.of(ObArbitrationStatus.ACTIVE, ObArbitrationStatus.INACTIVE)
                .forEach(st -> statusRepository.save(ObServerArbitrationStatusEntity.builder().clusterId(cluster.getId())
                        .address(s.getIp() + ":" + s.getPort()).status(st)
                        .timestamp(st == ObArbitrationStatus.ACTIVE ? now - 300 : now).build())));

        // as scheduled: a round that finds the hosts busy (the stand-in hosts share this machine's cpu) waits
        await().atMost(Duration.ofSeconds(90)).pollInterval(Duration.ofSeconds(3)).until(() -> {
            // Each poll runs one full round of the group job and resets the thread's user through
            // AuthUtils.asUser(null) before looking for an active alarm. Polling every 3 s for up
            // to 90 s leaves room for several rounds.
            new CheckArbitrationServiceGroupJob().run();
            AuthUtils.asUser(null);
            return alarm(cluster).isPresent();
        });

        // The alarm's task_id label is the only link to the replace task. The checks below need
        // that task to have finished successfully.
        awaitSuccess(taskInstanceManager.getTaskInstance(Long.valueOf(alarm(cluster).get().get("task_id"))));
        ObClusterEntity replaced = clusterDaoManager.nullSafeGetCluster(cluster.getId());
        assertThat(replaced.getArbitrationService()).isEqualTo(next);
        assertThat(replaced.getStatus()).isEqualTo(ObClusterStatus.RUNNING);
        // Reads the arbitration services configured on the cluster itself: exactly one must
        // remain, named after next.
        assertThat(obOperatorFactory.createArbitrationOperator(cluster.getId()).listObArbitrationService())
                .extracting(ObArbitrationService::getArbitrationService).containsExactly(next.getServiceName());
        // After a successful replacement, no arbitration status row may remain for the cluster.
        assertThat(statusRepository.findAll()).noneMatch(r -> cluster.getId().equals(r.getClusterId()));
    }

    /** J19: a group whose auto replace task failed reports 0 with the task, a group without one reports 1. */
    @Test
    void reportsFailedAutoReplace() {
        ArbitrationServiceEntity target = newService(OB_VERSION);
        AutoReplaceStrategy strategy = new AutoReplaceStrategy(AutoReplaceStrategyType.DEFAULT, 60, null);
        // The failed group holds an extra service ahead of target, while the healthy group holds a
        // single service and never gets a task.
        String failed = group(strategy, newService(OB_VERSION), target);
        String healthy = group(strategy, newService(OB_VERSION));
        // the replacement of a cluster that was deleted meanwhile fails
        Context context = new Context();
        // Cluster id -1 matches no cluster, so the batch replace task fails; the target map sends
        // that id to the failed group's target.
        context.putLongList(ContextKey.CLUSTER_IDS, List.of(-1L));
        context.put(ContextKey.TARGET_CLUSTER_STATUS, ObClusterStatus.RUNNING.getValue());
        context.put(ContextKey.FORMER_CLUSTER_STATUS, ObClusterStatus.RUNNING.getValue());
        context.put(ContextKey.BATCH_REPLACE_ARBITRATION_TARGET_MAP, JsonUtils.toJsonString(Map.of(-1L, target.getId())));
        // Three steps run in order: prepare, replace, then set the cluster status. awaitTask
        // returns once the task has ended, and the state must then be FAILED.
        Long taskId = awaitTask(taskInstanceManager.submitManualTask(new TemplateBuilder().name(REPLACE_TASK)
                .andThen(new PrepareBatchReplaceArbitrationTask()).andThen(new BatchReplaceArbitrationTask())
                .andThen(new BatchUpdateObClusterStatusTask()).build(), context)).getId();
        assertThat(taskInstanceManager.getTaskInstance(taskId).getState()).isEqualTo(TaskState.FAILED);
        // Taken after the task ended, so only points written by the status job run below fall in
        // the window.
        long since = System.currentTimeMillis() / 1000;

        new CheckArbitrationAutoReplaceStatusJob().run();

        // The failed group must have exactly one point, with value 0.0 and the failed task's id as
        // a label; the healthy group must have exactly one point with value 1.0.
        assertThat(metrics("arbitration_group_auto_replace_task_status", since, "group_name", failed))
                .singleElement().satisfies(m -> {
                    assertThat(m.getValue()).isEqualTo(0.0);
                    assertThat(m.getLabels()).containsEntry("task_id", taskId.toString());
                });
        assertThat(metrics("arbitration_group_auto_replace_task_status", since, "group_name", healthy))
                .singleElement().satisfies(m -> assertThat(m.getValue()).isEqualTo(1.0));
    }

    /**
     * Creates a group with auto replace on, a unique name and the given strategy. Members are
     * added in the order passed, and the group's name is returned for later label matches.
     */
    private String group(AutoReplaceStrategy strategy, ArbitrationServiceEntity... members) {
        return groupService.createArbitrationServiceGroup(CreateArbitrationServiceGroupParam.builder()
                .name(uniqueName("g")).autoReplace(true).autoReplaceStrategy(strategy)
                .arbitrationServiceIdList(Stream.of(members).map(ArbitrationServiceEntity::getId).toList()).build())
                .getName();
    }

    /**
     * Looks only at ACTIVE alarms of type ob_arbitration_auto_replace. It splits the cluster_names
     * label on commas and compares whole names, so one cluster name that merely contains another
     * does not match. Returns the first matching label map, or empty if none match.
     */
    private Optional<Map<String, String>> alarm(ObClusterEntity cluster) {
        return alarmRepository.findByAlarmTypeAndStatus("ob_arbitration_auto_replace", OcpAlarmStatus.ACTIVE).stream()
                .map(AlarmEntity::getLabels).filter(l -> List.of(l.get("cluster_names").split(","))
                        .contains(cluster.getName())).findFirst();
    }

    /**
     * The window ends one second past now, so points stamped in the current second are included.
     * Filtering with value.equals means samples without the label are dropped instead of throwing.
     */
    private List<MetricSampleEntity> metrics(String name, long since, String label, String value) {
        return metricSampleRepository.findByNameInAndTimestampBetweenOrderByTimestampAsc(List.of(name), since,
                System.currentTimeMillis() / 1000 + 1).stream().filter(m -> value.equals(m.getLabels().get(label)))
                .toList();
    }
}
