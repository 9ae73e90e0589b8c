package com.veldevel.ocp.core.task.engine.constants;

public enum TaskType {
    MANUAL;
}
