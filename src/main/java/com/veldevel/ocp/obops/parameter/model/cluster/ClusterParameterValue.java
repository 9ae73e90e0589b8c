package com.veldevel.ocp.obops.parameter.model.cluster;

import java.util.LinkedHashSet;
import java.util.Set;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The distinct values of a cluster parameter over all servers. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ClusterParameterValue {

    private Set<String> values = new LinkedHashSet<>();

    public boolean isSingleValueInCluster() {
        return values == null || values.size() <= 1;
    }
}
