package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServer;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Polls the ob cluster until every server of the step (SERVER_IDS, or SERVER_ID) is in the state
 * asked for (its row in the cluster; empty when it is not in the cluster).
 */
abstract class AbstractWaitObServerTask extends AbstractServerTask {

    private final Predicate<Optional<ObServer>> reached;
    private final Duration timeout;

    AbstractWaitObServerTask(String name, Duration timeout, Predicate<Optional<ObServer>> reached) {
        super(name, (int) timeout.getSeconds() + 60);
        this.timeout = timeout;
        this.reached = reached;
    }

    @Override
    public Context run(Context context) {
        List<ObServerEntity> servers = ServerTaskUtils.servers(context);
        ClusterOperator operator = ServerTaskUtils.clusterOperator(context);
        Retry.executeUntilWithTimeout(() -> servers.stream()
                        .filter(s -> !reached.test(ServerTaskUtils.obServer(operator, s)))
                        .map(ObServerEntity::getAddress).collect(Collectors.toList()),
                List::isEmpty, 3, timeout,
                () -> new IllegalStateException(getName() + ": not reached within " + timeout));
        return context;
    }
}
