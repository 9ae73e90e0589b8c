/*
 * Lists the lifecycle states of an arbitration service and sorts them into running and in the
 * middle of an operation.
 */
package com.veldevel.ocp.core.constant.ob.arbitration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum ArbitrationServiceStatus {
    CREATING,
    RUNNING,
    STARTING,
    STOPPING,
    STOPPED,
    RESTARTING,
    UPGRADING,
    DELETING,
    UNAVAILABLE;

    public boolean isRunning() {
        return this == RUNNING;
    }

    /** True for the transient states of an operation (the -ING ones). */
    public boolean inOperation() {
        // RUNNING also ends in ING, so it is excluded here.
        return name().endsWith("ING") && this != RUNNING;
    }

    public static List<ArbitrationServiceStatus> listAll() {
        // Wrapping values() in an ArrayList gives callers a list they can resize.
        return new ArrayList<>(Arrays.asList(values()));
    }
}
