// Stand-in for the managed ob cluster: cluster parameters (one row per server) and tenant
// parameters (one row per server of each tenant) of one in-memory cluster, as its sys tenant
// reads and sets them.
package com.veldevel.ocp.stub.ob;

import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObParameter;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObTenantParameter;
import com.veldevel.ocp.obsdk.operator.parameter.model.SetObParameter;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class StubParameterOperator implements ParameterOperator {

    private final StubObCluster c;

    StubParameterOperator(StubObCluster c) {
        this.c = c;
    }

    @Override
    public List<ObParameter> listClusterParameters() {
        return c.call(() -> c.parameterNames().stream().flatMap(c::parameterRows).collect(Collectors.toList()));
    }

    /** A name only known at tenant level reads as the sys tenant's value. */
    @Override
    public List<ObParameter> getClusterParameter(String name) {
        return c.call(() -> {
            if (c.parameter(name) == null && c.tenantLevel(name)) {
                StubObTenant sys = c.sysTenant();
                return sys.unitServers().stream()
                        .map(s -> StubObCluster.parameterRow(s, name, sys.parameter(name), true))
                        .collect(Collectors.toList());
            }
            return c.parameterRows(name).collect(Collectors.toList());
        });
    }

    @Override
    public void setClusterParameter(String name, String value) {
        c.run(() -> {
            if (c.parameter(name) == null && c.tenantLevel(name)) {
                c.sysTenant().parameters.put(name, value);
            } else if ("rootservice_list".equals(name)) {
                throw StubObCluster.error(4179, "modify rootservice_list not allowed");
            } else {
                c.parameters.put(name, value);
                c.servers.forEach(s -> s.parameters.remove(name));
            }
        });
    }

    @Override
    public void setServerParameter(String name, String value, String svrIp, Integer svrPort) {
        c.run(() -> {
            if (c.parameter(name) == null) {
                throw StubObCluster.error(4179, "'%s' is not a cluster parameter", name);
            }
            c.server(svrIp, svrPort).parameters.put(name, value);
        });
    }

    @Override
    public List<ObTenantParameter> listTenantParameters(String name) {
        return c.call(() -> c.tenantList().stream().flatMap(t -> tenantRows(t, name)).collect(Collectors.toList()));
    }

    @Override
    public List<ObTenantParameter> listTenantParameters(Long obTenantId, String name) {
        return c.call(() -> tenantRows(c.tenant(obTenantId), name).collect(Collectors.toList()));
    }

    @Override
    public List<ObTenantParameter> getHiddenTenantParameter(String name) {
        return listTenantParameters(name);
    }

    static Stream<ObTenantParameter> tenantRows(StubObTenant t, String name) {
        String value = t.parameter(name);
        return value == null ? Stream.empty() : t.unitServers().stream().map(s -> ObTenantParameter.builder()
                .tenantId(t.id).tenantName(t.name).svrIp(s.ip).svrPort(s.port).name(name).value(value).build());
    }

    /** With a tenant, sets it for that tenant; without one, for the cluster. */
    @Override
    public void setTenantParameter(SetObParameter parameter) {
        if (parameter.getTenant() == null) {
            setClusterParameter(parameter.getName(), parameter.getValue());
            return;
        }
        c.run(() -> {
            if ("compatible".equals(parameter.getName())) {
                throw StubObCluster.error(4179, "modify compatible not allowed: upgrade the data version instead");
            }
            c.tenant(parameter.getTenant()).parameters.put(parameter.getName(), parameter.getValue());
        });
    }
}
