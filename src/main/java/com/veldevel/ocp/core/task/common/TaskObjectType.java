package com.veldevel.ocp.core.task.common;

public enum TaskObjectType {
    OB_SERVER,
    OB_ZONE;
}
