/*
 * Starts a disk benchmark on the server's data path through the agent, then polls until the agent
 * reports a usable output. Each poll that throws counts as not done yet and is logged, so only the
 * overall wait limit ends a benchmark that does not finish.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.executor.model.ob.ObPath;
import com.veldevel.ocp.service.task.business.server.AbstractServerTask;
import com.veldevel.ocp.service.task.business.server.ServerTaskUtils;

import java.time.Duration;

import lombok.extern.slf4j.Slf4j;

/**
 * Benchmarks the disk of the server's data path (versions before 4.0 start from its result): the
 * agent runs the benchmark in the background, the step waits for a usable output.
 */
@Slf4j
public class IoBenchTask extends AbstractServerTask {

    /**
     * This is the upper bound on waiting for the benchmark output.
     */
    private static final Duration WAIT = Duration.ofMinutes(30);

    public IoBenchTask() {
        super("Io bench", 3600);
    }

    @Override
    public Context run(Context context) {
        ObServerEntity server = ServerTaskUtils.server(context);
        ObPath obPath = ServerTaskUtils.obPath(server, context);
        ClusterTaskUtils.hostOperation().doIoBench(server.getHostId(),
                ClusterTaskUtils.clusterName(context, ClusterTaskUtils.cluster(context)), obPath,
                ClusterTaskUtils.runUser(context, server));
        // Polls until the output check passes or WAIT elapses, with 5 passed as the pacing
        // argument; Retry decides what happens when time runs out.
        Retry.executeUntilWithTimeout(() -> {
            try {
                ClusterTaskUtils.hostOperation().checkIoBenchOutput(server.getHostId(), obPath);
                return true;
            } catch (RuntimeException e) {
                log.info("io bench of host {} not done: {}", server.getHostId(), e.getMessage());
                return false;
            }
        }, ok -> ok, 5, WAIT);
        return context;
    }
}
