package com.veldevel.ocp.core.task.engine.constants;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Operations on a cluster, its zones and servers, with the name their tasks get.
 */
@Getter
@AllArgsConstructor
public enum ObOperationTaskType {
    ADD_OB_SERVER("Add OB server"),
    ADD_OB_ZONE("Add OB zone"),
    DELETE_OB_SERVER("Delete OB server"),
    DELETE_OB_ZONE("Delete OB zone"),
    DISABLE_JVM_DEPS_SERVICE("Disable OB JVM dependent service"),
    MODIFY_JVM_DEPS_SERVICE("Modify OB JVM dependent service"),
    REINSTALL_OB_SERVER("Reinstall OB server"),
    REPLACE_OB_SERVER("Replace OB server"),
    RESTART_OB_CLUSTER("Restart OB cluster"),
    RESTART_OB_SERVER("Restart OB server"),
    RESTART_OB_ZONE("Restart OB zone"),
    START_JVM_DEPS_SERVICE("Start OB JVM dependent service"),
    START_OB_CLUSTER("Start OB cluster"),
    START_OB_SERVER("Start OB server"),
    START_OB_ZONE("Start OB zone"),
    STOP_OB_CLUSTER("Stop OB cluster"),
    STOP_OB_SERVER("Stop OB server"),
    STOP_OB_ZONE("Stop OB zone");

    private final String taskName;

    public static List<String> taskNames() {
        return Arrays.stream(values()).map(ObOperationTaskType::getTaskName).collect(Collectors.toList());
    }
}
