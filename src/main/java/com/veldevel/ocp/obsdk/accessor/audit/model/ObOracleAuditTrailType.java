/*
 * Maps audit_trail values to constants; the parameter text differs from the name only for
 * DB_EXTENDED.
 */
package com.veldevel.ocp.obsdk.accessor.audit.model;

/**
 * Values of the audit_trail parameter.
 */
public enum ObOracleAuditTrailType {
    NONE("NONE"),
    OS("OS"),
    DB("DB"),
    DB_EXTENDED("DB,EXTENDED");

    public final String value;

    ObOracleAuditTrailType(String value) {
        this.value = value;
    }

    /** By name or parameter value, in any case. */
    public static ObOracleAuditTrailType from(String text) {
        // Compares the name and the value case-insensitively, so "db,extended" and "Db_Extended"
        // both give DB_EXTENDED; null matches nothing and ends in the exception.
        for (ObOracleAuditTrailType type : values()) {
            if (type.name().equalsIgnoreCase(text) || type.value.equalsIgnoreCase(text)) {
                return type;
            }
        }
        throw new IllegalArgumentException("unknown audit trail type: " + text);
    }
}
