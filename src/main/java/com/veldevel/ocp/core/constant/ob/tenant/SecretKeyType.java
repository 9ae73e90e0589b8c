package com.veldevel.ocp.core.constant.ob.tenant;

/**
 * Values of the tenant parameter tde_method.
 */
public enum SecretKeyType {
    NONE("none"),
    INTERNAL("internal"),
    OBCLOUD("obcloud");

    private final String value;

    SecretKeyType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The type of a tde_method value, any case; null when unknown. */
    public static SecretKeyType fromValue(String value) {
        for (SecretKeyType type : values()) {
            if (type.value.equalsIgnoreCase(value) || type.name().equalsIgnoreCase(value)) {
                return type;
            }
        }
        return null;
    }
}
