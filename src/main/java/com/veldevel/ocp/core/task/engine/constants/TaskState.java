package com.veldevel.ocp.core.task.engine.constants;

/**
 * State of a task instance and of its steps.
 */
public enum TaskState {
    PENDING,
    RUNNING,
    SUCCESSFUL,
    FAILED,
    ABORTED,
    ROLLED_BACK;
}
