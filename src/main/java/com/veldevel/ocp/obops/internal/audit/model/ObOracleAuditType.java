package com.veldevel.ocp.obops.internal.audit.model;

/**
 * Whether a config entry switches auditing on (AUDIT) or off (NOAUDIT).
 */
public enum ObOracleAuditType {
    AUDIT(true),
    NOAUDIT(false);

    public final boolean audit;

    ObOracleAuditType(boolean audit) {
        this.audit = audit;
    }

    /** By name, in any case. */
    public static ObOracleAuditType from(String text) {
        for (ObOracleAuditType type : values()) {
            if (type.name().equalsIgnoreCase(text)) {
                return type;
            }
        }
        throw new IllegalArgumentException("unknown audit type: " + text);
    }
}
