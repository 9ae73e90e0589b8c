/*
 * Starts the io calibration on the server's address and port through the cluster operator. It then
 * polls the status until it reads READY or FAILED in any letter case.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.service.task.business.server.AbstractServerTask;
import com.veldevel.ocp.service.task.business.server.ServerTaskUtils;

import java.time.Duration;

import lombok.extern.slf4j.Slf4j;

/**
 * Versions from 4.0 on: the new server measures its disk (the io_calibration job) before it is
 * restarted; the step waits until the calibration is READY and fails when it FAILED.
 */
@Slf4j
public class RunIoCalibrationJobTask extends AbstractServerTask {

    /**
     * Polling stops at this limit at the latest.
     */
    private static final Duration WAIT = Duration.ofMinutes(20);

    public RunIoCalibrationJobTask() {
        super("Run io calibration job", 1800);
    }

    @Override
    public Context run(Context context) {
        ObServerEntity server = ServerTaskUtils.server(context);
        ClusterOperator operator = ServerTaskUtils.clusterOperator(context);
        operator.runIoCalibration(server.getIp(), server.getPort());
        String status = Retry.executeUntilWithTimeout(
                () -> operator.getIoCalibrationStatus(server.getIp(), server.getPort()),
                s -> "READY".equalsIgnoreCase(s) || "FAILED".equalsIgnoreCase(s), 5, WAIT);
        // Only FAILED fails the step; READY is logged and the step ends.
        if ("FAILED".equalsIgnoreCase(status)) {
            throw new IllegalStateException("io calibration of " + server.getAddress() + " failed");
        }
        log.info("io calibration of {} ready", server.getAddress());
        return context;
    }
}
