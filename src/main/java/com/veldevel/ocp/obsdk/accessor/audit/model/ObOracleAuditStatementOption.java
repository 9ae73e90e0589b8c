package com.veldevel.ocp.obsdk.accessor.audit.model;

/**
 * Statement audit options (AUDIT option [BY user]).
 */
public enum ObOracleAuditStatementOption {
    ALTER_SYSTEM,
    CLUSTER,
    CONTEXT,
    DATABASE_LINK,
    INDEX,
    MATERIALIZED_VIEW,
    NOT_EXISTS,
    PROCEDURE,
    PROFILE,
    PUBLIC_DATABASE_LINK,
    PUBLIC_SYNONYM,
    ROLE,
    SEQUENCE,
    SESSION,
    SYNONYM,
    SYSTEM_AUDIT,
    SYSTEM_GRANT,
    TABLE,
    TABLESPACE,
    TRIGGER,
    TYPE,
    USER,
    VIEW,
    ALTER_SEQUENCE,
    ALTER_TABLE,
    COMMENT_TABLE,
    DELETE_TABLE,
    EXECUTE_PROCEDURE,
    GRANT_PROCEDURE,
    GRANT_SEQUENCE,
    GRANT_TABLE,
    GRANT_TYPE,
    INSERT_TABLE,
    SELECT_SEQUENCE,
    SELECT_TABLE,
    UPDATE_TABLE;

    /** The option as written in an AUDIT statement, e.g. "ALTER SYSTEM". */
    public String getValue() {
        return name().replace('_', ' ');
    }

    /** By name or statement text, in any case. */
    public static ObOracleAuditStatementOption from(String text) {
        return valueOf(text.trim().replace(' ', '_').toUpperCase());
    }
}
