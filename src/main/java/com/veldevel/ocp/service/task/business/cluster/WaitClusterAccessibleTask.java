/*
 * Polls the cluster with a version query through the user operator factory until one succeeds, and
 * fails the step once WAIT has passed.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.service.task.business.server.AbstractServerTask;
import com.veldevel.ocp.service.task.util.Beans;

import java.time.Duration;

import lombok.extern.slf4j.Slf4j;

/**
 * Waits until the cluster (CLUSTER_ID) answers SQL again, e.g. after its only server restarted.
 */
@Slf4j
public class WaitClusterAccessibleTask extends AbstractServerTask {

    private static final Duration WAIT = Duration.ofMinutes(10);

    public WaitClusterAccessibleTask() {
        super("Wait cluster accessible", 900);
    }

    @Override
    public Context run(Context context) {
        Long clusterId = ClusterTaskUtils.clusterId(context);
        // The probe turns any runtime failure into false, so only a successful query ends the
        // wait; after 10 minutes of failures the supplied IllegalStateException is thrown instead.
        Retry.executeUntilWithTimeout(() -> {
            try {
                Beans.userObOperatorFactory().tryGetObOperator(clusterId).cluster().getObVersion();
                return true;
            } catch (RuntimeException e) {
                log.info("cluster {} not accessible yet: {}", clusterId, e.getMessage());
                return false;
            }
        }, ok -> ok, 5, WAIT, () -> new IllegalStateException("cluster " + clusterId + " not accessible in " + WAIT));
        return context;
    }
}
