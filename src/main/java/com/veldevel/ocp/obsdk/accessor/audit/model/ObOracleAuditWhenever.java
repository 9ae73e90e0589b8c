package com.veldevel.ocp.obsdk.accessor.audit.model;

public enum ObOracleAuditWhenever {
    WHEN_SUCCESSFUL("WHENEVER SUCCESSFUL"),
    WHEN_NOT_SUCCESSFUL("WHENEVER NOT SUCCESSFUL");

    /** The clause as written in an AUDIT statement. */
    public final String value;

    ObOracleAuditWhenever(String value) {
        this.value = value;
    }
}
