package com.veldevel.ocp.obops.arbitration.helper;

import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Features of the arbitration service by its version.
 */
public final class ArbitrationVersionUtils {

    /** First arbitration version that accepts the prometheus_metrics_port startup parameter. */
    static final String MONITOR_PORT_MIN_VERSION = "4.3.5.0";

    private ArbitrationVersionUtils() {}

    public static boolean isMonitorPortSupported(String version) {
        return StringUtils.isNotEmpty(version) && ObSdkUtils.versionAfter(version, MONITOR_PORT_MIN_VERSION);
    }
}
