package com.veldevel.ocp.obsdk.operator.tenant.model;

/**
 * NORMAL for data that is fully local; REMOTE while a quickly restored tenant still reads backup data.
 */
public enum RestoreDataMode {
    NORMAL,
    REMOTE,
    UNKNOWN;
}
