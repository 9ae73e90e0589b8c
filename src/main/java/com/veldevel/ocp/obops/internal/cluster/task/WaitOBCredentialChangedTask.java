/*
 * Polls a cluster's zone storage list until every entry reports state CHANGED, and blocks the task
 * until then. run creates a cluster operator for the cluster id and passes a poll-and-check lambda
 * to Retry.executeUntilWithTimeout. isAllChanged decides whether a single listing is finished.
 * rollback only logs.
 */
package com.veldevel.ocp.obops.internal.cluster.task;

import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObZoneStorage;
import com.veldevel.ocp.service.task.util.Beans;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Waits until every zone storage of the cluster reports the {@code CHANGED} state.
 */
@Slf4j
public class WaitOBCredentialChangedTask implements Subtask {

    private static final String CHANGED = "CHANGED";

    @Override
    public String getName() {
        return "Wait OB credential changed";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context ctx) {
        Long clusterId = ctx.getLong(ContextKey.CLUSTER_ID);
        log.info("Wait OB credential changed for clusterId={}", clusterId);

        ClusterOperator clusterOperator = Beans.userObOperatorFactory().createClusterOperator(clusterId);
        // Each attempt lists the zone storages afresh, and the predicate accepts only
        // Boolean.TRUE. The five-minute duration passed here equals the 300-second default timeout
        // above.
        Retry.executeUntilWithTimeout(
                () -> isAllChanged(clusterOperator.listZoneStorages()),
                Boolean.TRUE::equals,
                5,
                Duration.ofMinutes(5));

        log.info("All zone storage states are CHANGED for clusterId={}", clusterId);
        return ctx;
    }

    private boolean isAllChanged(List<ObZoneStorage> storages) {
        // A null or empty listing counts as not ready, so a cluster that returns no rows keeps
        // being polled until the retry ends.
        if (CollectionUtils.isEmpty(storages)) {
            // Treat empty as still waiting.
            log.info("DBA_OB_ZONE_STORAGE is empty, continue waiting");
            return false;
        }
        List<ObZoneStorage> notChanged = storages.stream()
                .filter(s -> !CHANGED.equalsIgnoreCase(s.getState()))
                .collect(Collectors.toList());
        if (!notChanged.isEmpty()) {
            log.info("Waiting for zone storage changed, not ready: {}", notChanged);
            return false;
        }
        return true;
    }

    @Override
    public Context rollback(Context ctx) {
        log.info("do nothing");
        return ctx;
    }

    @Override
    public void cancel() {}

}
