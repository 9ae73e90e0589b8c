package com.veldevel.ocp.obops.audit.param;

public class ObOracleAuditEnableRequest {

    /** The audit_trail value to set, e.g. "DB". */
    public String auditTrail;
}
