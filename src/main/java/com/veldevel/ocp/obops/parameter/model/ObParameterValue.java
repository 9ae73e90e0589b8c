package com.veldevel.ocp.obops.parameter.model;

import java.util.ArrayList;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The values a parameter has on the servers (or tenants) of a cluster, distinct, in read order. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ObParameterValue {

    private String name;
    private List<String> values = new ArrayList<>();

    /** The first value, or null when there is none. */
    public String getOneValue() {
        return values == null || values.isEmpty() ? null : values.get(0);
    }
}
