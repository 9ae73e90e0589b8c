/*
 * Holds the fixed names of arbitration service operation tasks as string constants: single-service
 * create, start, stop, restart, upgrade and delete, a group upgrade, and batch or async add,
 * replace and remove, including an automatic batch replace across clusters.
 */
package com.veldevel.ocp.obops.internal.arbitration;

public class ArbitrationServiceOperationTaskName {

    /**
     * Each value is a plain English phrase; editing one changes the name seen wherever these
     * constants are used.
     */
    public static final String CREATE_ARBITRATION_SERVICE = "Create arbitration service";
    public static final String STOP_ARBITRATION_SERVICE = "Stop arbitration service";
    public static final String START_ARBITRATION_SERVICE = "Start arbitration service";
    public static final String RESTART_ARBITRATION_SERVICE = "Restart arbitration service";
    public static final String UPGRADE_ARBITRATION_SERVICE = "Upgrade arbitration service";
    public static final String DELETE_ARBITRATION_SERVICE = "Delete arbitration service";
    public static final String UPGRADE_ARBITRATION_SERVICE_GROUP = "Upgrade arbitration service group";
    public static final String BATCH_AUTO_REPLACE_OB_CLUSTER_ARBITRATION = "Batch auto replace ob cluster arbitration";
    public static final String ASYNC_ADD_ARBITRATION_SERVICE = "Async add arbitration service";
    public static final String ASYNC_REMOVE_ARBITRATION_SERVICE = "Async remove arbitration service";
    public static final String BATCH_ADD_ARBITRATION_SERVICE = "Batch add arbitration service";
    public static final String BATCH_REPLACE_ARBITRATION_SERVICE = "Batch replace arbitration service";
    public static final String BATCH_REMOVE_ARBITRATION_SERVICE = "Batch remove arbitration service";
}
