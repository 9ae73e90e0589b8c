/*
 * Maps a zone to task-query rules. Each rule pairs one ObZoneStatus with task types and a callback
 * that fills a TaskInstanceTagQueryParam builder. A chain starts with when(status) and ends with
 * then() or thenClusterTask(), which choose the callback and build the rule. The rule array is
 * passed to the RuleBasedTaskQueryMapper constructor.
 */
package com.veldevel.ocp.obops.internal.diag;

import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.task.engine.constants.ObOperationTaskType;
import com.veldevel.ocp.obops.common.model.Zone;
import com.veldevel.ocp.service.task.param.TaskInstanceTagQueryParam;
import com.veldevel.ocp.service.task.query.RuleBasedTaskQueryMapper;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Value;

public class ZoneTaskQueryMapper extends RuleBasedTaskQueryMapper<Zone> {

    @Value
    @Builder
    static class ZoneTaskRule implements RuleBasedTaskQueryMapper.TaskQueryMapRule<Zone> {

        /**
         * Sets only the status; there is no default callback here, so the chain must end in then()
         * or thenClusterTask(), the only steps that set paramBuilder.
         */
        public static ZoneTaskRuleBuilder when(ObZoneStatus status) {
            return ZoneTaskRule.builder()
                    .status(status);
        }

        ObZoneStatus status;
        List<ObOperationTaskType> taskList;
        /**
         * Decides which tags the task query filters on: either cluster id plus zone name, or
         * cluster id alone.
         */
        BiConsumer<TaskInstanceTagQueryParam.TaskInstanceTagQueryParamBuilder, Zone> paramBuilder;

        @Override
        public boolean matches(Zone zone) {
            return zone.getStatus() == status;
        }

        /**
         * Converts the stored task types to their task names with getTaskName on every call,
         * keeping the order given to then() or thenClusterTask().
         */
        public List<String> getTaskNameList() {
            return taskList.stream()
                    .map(ObOperationTaskType::getTaskName)
                    .collect(Collectors.toList());
        }

        @Override
        public void buildParam(TaskInstanceTagQueryParam.TaskInstanceTagQueryParamBuilder builder, Zone zone) {
            paramBuilder.accept(builder, zone);
        }

        public static class ZoneTaskRuleBuilder {

            /**
             * Zone-scoped terminal step: the query is narrowed to this zone's cluster id and zone
             * name.
             */
            public ZoneTaskRule then(ObOperationTaskType... tasks) {
                this.taskList = Arrays.asList(tasks);
                this.paramBuilder = (builder, zone) -> {
                    builder.clusterId(zone.getClusterId());
                    builder.zoneName(zone.getName());
                };
                return this.build();
            }

            /**
             * Cluster-scoped terminal step: only the cluster id is set, so the query matches tasks
             * tagged for the whole cluster, whatever the zone.
             */
            public ZoneTaskRule thenClusterTask(ObOperationTaskType... tasks) {
                this.taskList = Arrays.asList(tasks);
                this.paramBuilder = (builder, zone) -> {
                    builder.clusterId(zone.getClusterId());
                };
                return this.build();
            }
        }
    }

    /**
     * STARTING, STOPPING and RESTARTING each appear twice. A STARTING zone, for example, satisfies
     * matches() on two rules: one looks for START_OB_ZONE tagged with this zone's name, and the
     * other looks for START_OB_CLUSTER on its cluster id only.
     */
    private static final ZoneTaskRule[] RULES = {
            ZoneTaskRule.when(ObZoneStatus.CREATING)
                    .then(ObOperationTaskType.ADD_OB_ZONE),
            ZoneTaskRule.when(ObZoneStatus.DELETING)
                    .then(ObOperationTaskType.DELETE_OB_ZONE),
            ZoneTaskRule.when(ObZoneStatus.STARTING)
                    .then(ObOperationTaskType.START_OB_ZONE),
            ZoneTaskRule.when(ObZoneStatus.STARTING)
                    .thenClusterTask(ObOperationTaskType.START_OB_CLUSTER),
            ZoneTaskRule.when(ObZoneStatus.STOPPING)
                    .then(ObOperationTaskType.STOP_OB_ZONE),
            ZoneTaskRule.when(ObZoneStatus.STOPPING)
                    .thenClusterTask(ObOperationTaskType.STOP_OB_CLUSTER),
            ZoneTaskRule.when(ObZoneStatus.RESTARTING)
                    .then(ObOperationTaskType.RESTART_OB_ZONE),
            ZoneTaskRule.when(ObZoneStatus.RESTARTING)
                    .thenClusterTask(ObOperationTaskType.RESTART_OB_CLUSTER),
            ZoneTaskRule.when(ObZoneStatus.OPERATING)
                    .then(
                            ObOperationTaskType.ADD_OB_SERVER,
                            ObOperationTaskType.DELETE_OB_SERVER,
                            ObOperationTaskType.START_OB_SERVER,
                            ObOperationTaskType.STOP_OB_SERVER,
                            ObOperationTaskType.RESTART_OB_SERVER,
                            ObOperationTaskType.REINSTALL_OB_SERVER),
    };

    /**
     * Passes the whole rule array, including the duplicated statuses, to the superclass as a
     * fixed-size list in declaration order.
     */
    public ZoneTaskQueryMapper() {
        super(Arrays.asList(RULES));
    }
}
