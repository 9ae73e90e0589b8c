// Stand-in for the managed ob cluster: parameters and system variables as one tenant of an
// in-memory cluster sees them: its own tenant parameters (a row per server of the tenant) and the
// cluster ones (a row per server, settable from the sys tenant only).
package com.veldevel.ocp.stub.ob;

import com.veldevel.ocp.obsdk.accessor.ParameterAccessor;
import com.veldevel.ocp.obsdk.accessor.VariableAccessor;
import com.veldevel.ocp.obsdk.accessor.variable.model.ObTenantVariable;
import com.veldevel.ocp.obsdk.accessor.variable.model.SetVariableInput;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObParameter;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantType;

import java.util.List;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class StubParameterAccessor extends StubTenantAccess implements ParameterAccessor, VariableAccessor {

    StubParameterAccessor(StubObCluster c, String tenantName) {
        super(c, tenantName);
    }

    @Override
    public List<ObParameter> getParameter(String name) {
        return read(t -> rows(t, name).collect(Collectors.toList()));
    }

    @Override
    public List<ObParameter> listParametersLike(String pattern) {
        Pattern like = StubClusterOperator.like(pattern);
        return read(t -> {
            TreeSet<String> names = new TreeSet<>(c.parameterNames());
            names.addAll(c.tenantParameterNames());
            names.addAll(t.parameters.keySet());
            return names.stream().filter(n -> like.matcher(n).matches()).flatMap(n -> rows(t, n))
                    .collect(Collectors.toList());
        });
    }

    /** The tenant's own value of a tenant parameter, else the cluster's value of a cluster parameter. */
    private Stream<ObParameter> rows(StubObTenant t, String name) {
        String own = t.parameter(name);
        if (own != null) {
            return t.unitServers().stream().map(s -> StubObCluster.parameterRow(s, name, own, true));
        }
        return c.parameterRows(name);
    }

    @Override
    public void setParameter(String name, String value) {
        write(t -> {
            if (t.parameter(name) != null || c.tenantLevel(name)) {
                t.parameters.put(name, value);
            } else if (t.type != TenantType.SYS) {
                throw StubObCluster.error(4179, "setting cluster parameter '%s' from tenant '%s' not allowed", name,
                        t.name);
            } else {
                c.parameters.put(name, value);
            }
        });
    }

    @Override
    public List<ObTenantVariable> showVariables(List<String> names) {
        return read(t -> names.stream().filter(t.variables::containsKey)
                .map(n -> new ObTenantVariable(n, t.variables.get(n))).collect(Collectors.toList()));
    }

    @Override
    public List<ObTenantVariable> listVariables() {
        return read(t -> t.variables.entrySet().stream()
                .map(e -> new ObTenantVariable(e.getKey(), e.getValue())).collect(Collectors.toList()));
    }

    @Override
    public void setVariables(List<SetVariableInput> variables) {
        write(t -> {
            primaryOnly(t);
            for (SetVariableInput v : variables) {
                if (v.getType() == SetVariableInput.ValueType.NUMBER && !v.getValue().trim().matches("-?\\d+(\\.\\d+)?")) {
                    throw StubObCluster.error(1232, "Incorrect argument type to variable '%s'", v.getName());
                }
            }
            variables.forEach(v -> t.variables.put(v.getName(), v.getValue()));
        });
    }
}
