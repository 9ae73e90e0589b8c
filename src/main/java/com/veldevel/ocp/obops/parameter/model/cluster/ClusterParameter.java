/*
 * A cluster parameter as listed for users, with its scope, section, reboot and read-only flags,
 * description and the distinct values it has across servers. ofClusterScope builds one that is
 * already marked cluster-scoped and has a single value.
 */
package com.veldevel.ocp.obops.parameter.model.cluster;

import java.util.LinkedHashSet;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ClusterParameter {

    public static final String SCOPE_CLUSTER = "CLUSTER";

    private String name;
    /** CLUSTER or TENANT */
    private String scope;
    private String section;
    private Boolean needReboot;
    private Boolean readonly;
    private String description;
    private ClusterParameterValue currentValue;

    public static ClusterParameter ofClusterScope(String name, String value) {
        ClusterParameter parameter = new ClusterParameter();
        parameter.setName(name);
        parameter.setScope(SCOPE_CLUSTER);
        // The value must not be null, because List.of rejects null elements. One value in the set
        // makes isSingleValueInCluster report true.
        parameter.setCurrentValue(new ClusterParameterValue(new LinkedHashSet<>(List.of(value))));
        return parameter;
    }
}
