/*
 * Periodically checks whether each arbitration service's observer process exists and reconciles
 * the stored status with the result. run loads every service and checks them one at a time. Only
 * RUNNING or UNAVAILABLE services are probed. A probe that throws counts as unavailable. The
 * status is then moved between RUNNING and UNAVAILABLE with compare-and-update, and an
 * availability gauge of 1 or 0 is published for each probed service.
 */
package com.veldevel.ocp.obops.internal.arbitration.job;

import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.core.constant.ob.arbitration.ArbitrationServiceStatus;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.monitor.OcpMetricPublishService;
import com.veldevel.ocp.monitor.model.metric.Metric;
import com.veldevel.ocp.monitor.model.metric.MetricLine;
import com.veldevel.ocp.obops.cluster.ArbitrationDaoManager;
import com.veldevel.ocp.obops.internal.arbitration.ArbitrationServiceObservation;
import com.veldevel.ocp.obops.internal.arbitration.ArbitrationServiceStatusTransitionEvent;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CheckAllArbitrationServiceJob {

    private static final String ARBITRATION_AVAILABLE_METRIC = "arbitration_service_available";
    /**
     * Services in any other status, such as CREATING, are logged and skipped, with no probe,
     * status change or metric.
     */
    private static final List<ArbitrationServiceStatus> CHECK_WHEN_STATUS = Arrays
        .asList(ArbitrationServiceStatus.RUNNING, ArbitrationServiceStatus.UNAVAILABLE);

    public void run() {
        List<ArbitrationServiceEntity> arbitrationServiceList = Beans.arbitrationDaoManager().listAll();
        arbitrationServiceList.forEach(this::checkArbitrationAvailable);
    }

    public void checkArbitrationAvailable(ArbitrationServiceEntity arbitration) {
        ArbitrationServiceStatus status = arbitration.getStatus();
        if (!CHECK_WHEN_STATUS.contains(status)) {
            log.info("arbitration {} status {}, just skip to check arbitration available",
                arbitration.getServiceName(),
                status);
            return;
        }

        String svrIp = arbitration.getSvrIp();
        Integer svrPort = arbitration.getSvrPort();

        HostOperationService hostOperationService = Beans.hostOperationService();

        // The timestamp is taken in whole epoch seconds before the probe, so 12_345 ms becomes 12,
        // and the metric carries the time the check began.
        long collectAt = System.currentTimeMillis() / 1000;

        log.info("Begin to check arbitration:{}:{} available", svrIp, svrPort);
        boolean exists;
        try {
            // Checks for an "observer" process with the service's port on the host the service is
            // recorded on.
            exists = hostOperationService.processExists(arbitration.getHost().getId(),
                "observer", svrPort);
        } catch (Exception ex) {
            log.warn("Failed to check arbitration:{}:{} available", svrIp, svrPort, ex);
            exists = false;
        }
        updateArbitrationStatus(arbitration, exists);
        // The status update has already happened by now, so a failure to publish the metric is
        // only logged and leaves the status unchanged.
        try {
            storeArbitrationArbitrationMetric(arbitration, exists, collectAt);
        } catch (Exception ex) {
            log.warn("Failed to publish arbitration:{}:{} available metric", svrIp, svrPort, ex);
        }
    }

    /**
     * Makes only two transitions: RUNNING to UNAVAILABLE when the process is missing, and
     * UNAVAILABLE to RUNNING when it is found. Each update passes the status read at the start of
     * the check as the expected value, so a change made in between by someone else is not
     * overwritten.
     */
    private void updateArbitrationStatus(ArbitrationServiceEntity arbitration, boolean available) {
        ArbitrationDaoManager arbitrationDaoManager = Beans.arbitrationDaoManager();
        if (!available) {
            log.warn("Arbitration service {} is  unavailable!", arbitration.getServiceName());
            if (ArbitrationServiceStatus.RUNNING.equals(arbitration.getStatus())) {
                int affectRows = arbitrationDaoManager.compareAndUpdateStatus(arbitration.getId(),
                    ArbitrationServiceStatus.UNAVAILABLE,
                    arbitration.getStatus());
                // The transition event, with a "process not exist" observation, is published only
                // when the compare-and-update changed a row. A status that changed concurrently
                // therefore raises no event from this check.
                if (affectRows > 0) {
                    BeanUtils.publishEvent(
                        ArbitrationServiceStatusTransitionEvent.builder()
                            .arbitrationServiceId(arbitration.getId())
                            .fromStatus(arbitration.getStatus())
                            .toStatus(ArbitrationServiceStatus.UNAVAILABLE)
                            .observation(ArbitrationServiceObservation.arbitrationServiceProcessNotExist())
                            .build());
                }
            }
        } else {
            // Recovery ignores the affected row count and publishes no event.
            if (ArbitrationServiceStatus.UNAVAILABLE.equals(arbitration.getStatus())) {
                arbitrationDaoManager
                    .compareAndUpdateStatus(arbitration.getId(), ArbitrationServiceStatus.RUNNING,
                        arbitration.getStatus());
            }
        }
    }

    /**
     * Publishes one second-level gauge line labelled with app "OB" and the service's IP and port.
     * The value is 1.0 when available and 0.0 when not.
     */
    private void storeArbitrationArbitrationMetric(ArbitrationServiceEntity arbitration, boolean available,
        long collectAt) {
        OcpMetricPublishService ocpMetricPublishService = Beans.metricPublishService();
        Map<String, String> labels = new HashMap<>();
        labels.put("app", "OB");
        labels.put("svr_ip", arbitration.getSvrIp());
        labels.put("svr_port", String.valueOf(arbitration.getSvrPort()));
        Metric metric = new Metric(ARBITRATION_AVAILABLE_METRIC, labels);
        MetricLine line = new MetricLine(metric, available ? 1.0 : 0.0, collectAt);
        ocpMetricPublishService.publishSecond(line);
    }
}
