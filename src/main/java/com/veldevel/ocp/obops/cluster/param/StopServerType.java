package com.veldevel.ocp.obops.cluster.param;

public enum StopServerType {
    /** stop the observer service only; the process keeps running */
    STOP_SERVICE,
    /** stop the observer process */
    STOP_PROCESS;
}
