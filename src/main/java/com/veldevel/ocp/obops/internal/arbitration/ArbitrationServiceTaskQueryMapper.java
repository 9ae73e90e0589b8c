/*
 * Each Rule matches one status by identity, gives its task names, and adds the service id to the
 * query builder; RuleBasedTaskQueryMapper applies the rules. The constructor registers six rules,
 * one for each status listed, and UPGRADING is the only status tied to two task names, the
 * single-service upgrade and the group upgrade.
 */
package com.veldevel.ocp.obops.internal.arbitration;

import static com.veldevel.ocp.obops.internal.arbitration.ArbitrationServiceOperationTaskName.CREATE_ARBITRATION_SERVICE;
import static com.veldevel.ocp.obops.internal.arbitration.ArbitrationServiceOperationTaskName.DELETE_ARBITRATION_SERVICE;
import static com.veldevel.ocp.obops.internal.arbitration.ArbitrationServiceOperationTaskName.RESTART_ARBITRATION_SERVICE;
import static com.veldevel.ocp.obops.internal.arbitration.ArbitrationServiceOperationTaskName.START_ARBITRATION_SERVICE;
import static com.veldevel.ocp.obops.internal.arbitration.ArbitrationServiceOperationTaskName.STOP_ARBITRATION_SERVICE;
import static com.veldevel.ocp.obops.internal.arbitration.ArbitrationServiceOperationTaskName.UPGRADE_ARBITRATION_SERVICE;
import static com.veldevel.ocp.obops.internal.arbitration.ArbitrationServiceOperationTaskName.UPGRADE_ARBITRATION_SERVICE_GROUP;

import com.veldevel.ocp.core.constant.ob.arbitration.ArbitrationServiceStatus;
import com.veldevel.ocp.obops.arbitration.model.ArbitrationServiceInfo;
import com.veldevel.ocp.service.task.param.TaskInstanceTagQueryParam.TaskInstanceTagQueryParamBuilder;
import com.veldevel.ocp.service.task.query.RuleBasedTaskQueryMapper;

import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;

/**
 * Maps an arbitration service in an -ING status to the tasks that set that status, queried by its id.
 */
class ArbitrationServiceTaskQueryMapper extends RuleBasedTaskQueryMapper<ArbitrationServiceInfo> {

    /**
     * An immutable rule; both fields are set once by the generated all-args constructor.
     */
    @AllArgsConstructor
    static class Rule implements TaskQueryMapRule<ArbitrationServiceInfo> {
        private final ArbitrationServiceStatus status;
        private final List<String> taskNames;

        /**
         * Wraps the varargs in a fixed-size list backed by the array; e.g. when(UPGRADING, a, b)
         * yields a rule listing a then b.
         */
        static Rule when(ArbitrationServiceStatus status, String... taskNames) {
            return new Rule(status, Arrays.asList(taskNames));
        }

        @Override
        public boolean matches(ArbitrationServiceInfo data) {
            // Compares enum constants by identity; a service with a null status matches no rule,
            // because every rule here has a non-null status, and a null data throws.
            return data.getStatus() == status;
        }

        @Override
        public List<String> getTaskNameList() {
            // Returns the stored list itself, so callers share it and cannot resize it.
            return taskNames;
        }

        @Override
        public void buildParam(TaskInstanceTagQueryParamBuilder builder, ArbitrationServiceInfo data) {
            // Only the service id goes into the query; the task names come from getTaskNameList.
            builder.arbitrationServiceId(data.getId());
        }
    }

    ArbitrationServiceTaskQueryMapper() {
        // A status not listed here matches no rule, so no task query is built for it.
        super(Arrays.asList(
                Rule.when(ArbitrationServiceStatus.CREATING, CREATE_ARBITRATION_SERVICE),
                Rule.when(ArbitrationServiceStatus.STOPPING, STOP_ARBITRATION_SERVICE),
                Rule.when(ArbitrationServiceStatus.STARTING, START_ARBITRATION_SERVICE),
                Rule.when(ArbitrationServiceStatus.RESTARTING, RESTART_ARBITRATION_SERVICE),
                Rule.when(ArbitrationServiceStatus.UPGRADING, UPGRADE_ARBITRATION_SERVICE,
                        UPGRADE_ARBITRATION_SERVICE_GROUP),
                Rule.when(ArbitrationServiceStatus.DELETING, DELETE_ARBITRATION_SERVICE)));
    }
}
