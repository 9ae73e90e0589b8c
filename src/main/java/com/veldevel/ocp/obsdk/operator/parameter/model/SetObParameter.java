package com.veldevel.ocp.obsdk.operator.parameter.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A parameter to set: for the whole cluster, or, with a tenant, for that tenant only.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SetObParameter {

    private String name;

    private String value;

    /** The tenant name; null for a cluster parameter. */
    private String tenant;

    /** A cluster-wide parameter with the value as text. */
    public static SetObParameter plain(String name, Object value) {
        return SetObParameter.builder().name(name).value(value == null ? null : String.valueOf(value)).build();
    }
}
