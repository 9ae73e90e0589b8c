// Stand-in for the managed ob cluster: the arbitration service of one in-memory cluster, the log
// streams that run degraded on it (tenants with arbitration on that lost a replica), and whether
// the servers reach it (the service's status in the metadb decides).
package com.veldevel.ocp.stub.ob;

import com.veldevel.ocp.obsdk.enums.ObArbitrationStatus;
import com.veldevel.ocp.obsdk.operator.ArbitrationOperator;
import com.veldevel.ocp.obsdk.operator.arbitration.model.ObArbitrationService;
import com.veldevel.ocp.obsdk.operator.arbitration.model.ObLogStream;
import com.veldevel.ocp.obsdk.operator.arbitration.model.ObServerArbitrationStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class StubArbitrationOperator implements ArbitrationOperator {

    private final StubObCluster c;

    StubArbitrationOperator(StubObCluster c) {
        this.c = c;
    }

    @Override
    public List<ObArbitrationService> listObArbitrationService() {
        return c.call(() -> {
            List<ObArbitrationService> list = new ArrayList<>();
            if (c.arbitrationService != null) {
                list.add(new ObArbitrationService("arbitration service", c.arbitrationService, "ADDR"));
            }
            return list;
        });
    }

    @Override
    public List<ObLogStream> listDegradedObLogStream() {
        return degraded(null);
    }

    @Override
    public List<ObLogStream> listDegradedObLogStream(Long obTenantId) {
        return degraded(obTenantId);
    }

    private List<ObLogStream> degraded(Long obTenantId) {
        return c.call(() -> c.tenantList().stream().filter(t -> obTenantId == null || t.id == obTenantId).flatMap(t -> {
            String down = t.degradedServers().stream().map(StubObCluster.Server::address)
                    .collect(Collectors.joining(","));
            return down.isEmpty() ? java.util.stream.Stream.<ObLogStream>empty()
                    : t.logStreams.keySet().stream().map(ls -> new ObLogStream(t.id, ls, down));
        }).collect(Collectors.toList()));
    }

    @Override
    public List<ObServerArbitrationStatus> listObArbitrationStatus() {
        return c.call(() -> {
            boolean reachable = c.arbitrationService != null && c.registry.arbitrationRunning(c.arbitrationService);
            return c.servers.stream().map(s -> new ObServerArbitrationStatus(s.ip, s.port,
                    reachable && s.serving() ? ObArbitrationStatus.ACTIVE : ObArbitrationStatus.INACTIVE))
                    .collect(Collectors.toList());
        });
    }

    /** The cluster names the new service once the replacement job is done. */
    @Override
    public void replaceArbitrationService(String currentServiceAddress, String newServiceAddress) {
        c.run(() -> {
            if (!Objects.equals(c.arbitrationService, currentServiceAddress)) {
                throw StubObCluster.error(4179, "arbitration service of the cluster is %s, not %s",
                        c.arbitrationService, currentServiceAddress);
            }
            c.later(() -> c.arbitrationService = newServiceAddress);
            c.event("arbitration", "replace_arbitration_service", "current", currentServiceAddress, "new",
                    newServiceAddress, null, null);
        });
    }
}
