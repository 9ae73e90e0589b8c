package com.veldevel.ocp.core.constant.ob.tenant;

/**
 * Replica types of a locality, with their full and short names ("FULL" and "F").
 */
public enum ReplicaType {
    FULL("FULL", "F"),
    READONLY("READONLY", "R"),
    LOGONLY("LOGONLY", "L"),
    COLUMNSTORE("COLUMNSTORE", "C");

    private final String value;
    private final String shortName;

    ReplicaType(String value, String shortName) {
        this.value = value;
        this.shortName = shortName;
    }

    public String getValue() {
        return value;
    }

    /** The type of a full or short name, any case; null when unknown. */
    public static ReplicaType fromValue(String value) {
        for (ReplicaType type : values()) {
            if (type.value.equalsIgnoreCase(value) || type.shortName.equalsIgnoreCase(value)) {
                return type;
            }
        }
        return null;
    }
}
