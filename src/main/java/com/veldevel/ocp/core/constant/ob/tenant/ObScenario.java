package com.veldevel.ocp.core.constant.ob.tenant;

/**
 * Workload scenarios that server packages ship default parameters for.
 */
public enum ObScenario {
    EXPRESS_OLTP,
    COMPLEX_OLTP,
    OLAP,
    HTAP,
    KV;

    /** The scenario of a name such as "express_oltp", any case; null when unknown. */
    public static ObScenario fromValue(String value) {
        for (ObScenario scenario : values()) {
            if (scenario.name().equalsIgnoreCase(value)) {
                return scenario;
            }
        }
        return null;
    }
}
