/*
 * Maps a server to the running-task queries that could explain its current transitional status. A
 * static table of rules pairs one status with task types and a lambda that tags the query with
 * server id, with cluster id and zone name, or with cluster id alone. The constructor hands these
 * rules to the rule-based superclass in table order. Several rules can share a status. For
 * example, a PROCESS_STOPPING server matches three rules: STOP_OB_SERVER by server id,
 * STOP_OB_ZONE by its zone, and STOP_OB_CLUSTER by its cluster.
 */
package com.veldevel.ocp.obops.internal.diag;

import static com.veldevel.ocp.core.task.engine.constants.ObOperationTaskType.ADD_OB_SERVER;
import static com.veldevel.ocp.core.task.engine.constants.ObOperationTaskType.ADD_OB_ZONE;
import static com.veldevel.ocp.core.task.engine.constants.ObOperationTaskType.DELETE_OB_SERVER;
import static com.veldevel.ocp.core.task.engine.constants.ObOperationTaskType.DELETE_OB_ZONE;
import static com.veldevel.ocp.core.task.engine.constants.ObOperationTaskType.REINSTALL_OB_SERVER;
import static com.veldevel.ocp.core.task.engine.constants.ObOperationTaskType.RESTART_OB_SERVER;
import static com.veldevel.ocp.core.task.engine.constants.ObOperationTaskType.RESTART_OB_ZONE;
import static com.veldevel.ocp.core.task.engine.constants.ObOperationTaskType.START_OB_CLUSTER;
import static com.veldevel.ocp.core.task.engine.constants.ObOperationTaskType.START_OB_SERVER;
import static com.veldevel.ocp.core.task.engine.constants.ObOperationTaskType.START_OB_ZONE;
import static com.veldevel.ocp.core.task.engine.constants.ObOperationTaskType.STOP_OB_CLUSTER;
import static com.veldevel.ocp.core.task.engine.constants.ObOperationTaskType.STOP_OB_SERVER;
import static com.veldevel.ocp.core.task.engine.constants.ObOperationTaskType.STOP_OB_ZONE;
import static java.util.Arrays.asList;
import static java.util.stream.Collectors.toList;

import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.task.engine.constants.ObOperationTaskType;
import com.veldevel.ocp.obops.common.model.Server;
import com.veldevel.ocp.service.task.param.TaskInstanceTagQueryParam.TaskInstanceTagQueryParamBuilder;
import com.veldevel.ocp.service.task.query.RuleBasedTaskQueryMapper;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;

import lombok.Builder;
import lombok.Value;

public class ServerTaskQueryMapper extends RuleBasedTaskQueryMapper<Server> {

    // Tasks whose running instances may leave a server in the given transitional status
    private static final ServerTaskRule[] RULES = {
            ServerTaskRule.when(ObServerStatus.CREATING).then(ADD_OB_SERVER),
            ServerTaskRule.when(ObServerStatus.CREATING).thenZoneTask(ADD_OB_ZONE),
            ServerTaskRule.when(ObServerStatus.DELETING).then(DELETE_OB_SERVER),
            ServerTaskRule.when(ObServerStatus.DELETING).thenZoneTask(DELETE_OB_ZONE),
            ServerTaskRule.when(ObServerStatus.STARTING).then(START_OB_SERVER),
            ServerTaskRule.when(ObServerStatus.STARTING).thenZoneTask(START_OB_ZONE),
            ServerTaskRule.when(ObServerStatus.STARTING).thenClusterTask(START_OB_CLUSTER),
            ServerTaskRule.when(ObServerStatus.SERVICE_STOPPING).then(STOP_OB_SERVER),
            ServerTaskRule.when(ObServerStatus.PROCESS_STOPPING).then(STOP_OB_SERVER),
            ServerTaskRule.when(ObServerStatus.PROCESS_STOPPING).thenZoneTask(STOP_OB_ZONE),
            ServerTaskRule.when(ObServerStatus.PROCESS_STOPPING).thenClusterTask(STOP_OB_CLUSTER),
            ServerTaskRule.when(ObServerStatus.RESTARTING).then(RESTART_OB_SERVER),
            ServerTaskRule.when(ObServerStatus.RESTARTING).thenZoneTask(RESTART_OB_ZONE),
            ServerTaskRule.when(ObServerStatus.REINSTALLING).then(REINSTALL_OB_SERVER)
    };

    /**
     * The array is wrapped as a fixed-size list view. The static table is therefore shared by
     * every mapper instance.
     */
    public ServerTaskQueryMapper() {
        super(Arrays.asList(RULES));
    }

    @Value
    @Builder
    static class ServerTaskRule implements TaskQueryMapRule<Server> {
        private ObServerStatus status;
        private List<ObOperationTaskType> taskList;
        private BiConsumer<TaskInstanceTagQueryParamBuilder, Server> paramBuilder;

        /**
         * Starts a chain with only the status set. Calling build directly, without a then method,
         * would leave taskList and paramBuilder null.
         */
        public static ServerTaskRuleBuilder when(ObServerStatus status) {
            return builder().status(status);
        }

        @Override
        public boolean matches(Server server) {
            // Enum identity comparison. A server whose status is null matches none of the rules in
            // RULES, since every one of them has a non-null status.
            return server.getStatus() == status;
        }

        /**
         * Converts each task type to its task name, keeping the order the types were passed to the
         * then method.
         */
        public List<String> getTaskNameList() {
            return taskList.stream().map(ObOperationTaskType::getTaskName).collect(toList());
        }

        @Override
        public void buildParam(TaskInstanceTagQueryParamBuilder builder, Server data) {
            // Runs the scope lambda chosen by the then method that built this rule, filling the
            // caller's builder from the server.
            this.paramBuilder.accept(builder, data);
        }

        public static class ServerTaskRuleBuilder {
            /**
             * Server scope: the query is tagged with the server's own id. This fits tasks that act
             * on one server.
             */
            public ServerTaskRule then(ObOperationTaskType... tasks) {
                this.taskList = asList(tasks);
                this.paramBuilder = (builder, server) -> {
                    builder.serverId(server.getId());
                };
                return build();
            }

            /**
             * Zone scope: a zone is identified by cluster id plus zone name, so both are set, and
             * a server matches tasks on the zone it belongs to.
             */
            public ServerTaskRule thenZoneTask(ObOperationTaskType... tasks) {
                this.taskList = asList(tasks);
                this.paramBuilder = (builder, server) -> {
                    builder.clusterId(server.getClusterId());
                    builder.zoneName(server.getZoneName());
                };
                return build();
            }

            /**
             * Cluster scope: only the cluster id is set. A cluster-wide start or stop therefore
             * matches every server in that cluster.
             */
            public ServerTaskRule thenClusterTask(ObOperationTaskType... tasks) {
                this.taskList = asList(tasks);
                this.paramBuilder = (builder, server) -> {
                    builder.clusterId(server.getClusterId());
                };
                return build();
            }
        }
    }

}
