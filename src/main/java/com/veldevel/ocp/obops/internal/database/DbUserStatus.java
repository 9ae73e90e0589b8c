/*
 * Logging status codes for database-user privilege operations under module number 652. Each
 * constant carries its own number and a message format whose {} placeholders are filled in order
 * by the logging call.
 */
package com.veldevel.ocp.obops.internal.database;

import com.veldevel.ocp.core.logging.LoggingStatus;

@LoggingStatus.Module(num = 652)
public enum DbUserStatus implements LoggingStatus {

    @Desc(num = 101, format = "grant privilege done, tenantId={}, grantee={}, privileges={}")
    GrantPrivilegeDone,

    @Desc(num = 102, format = "revoke privilege done, tenantId={}, grantee={}, privileges={}")
    RevokePrivilegeDone,

    @Desc(num = 103, format = "modify privilege done, tenantId={}, grantee={}, current privileges={}, target privileges={}")
    ModifyPrivilegeDone,

    /**
     * Used when a privilege operation is skipped because its privilege list is empty.
     */
    @Desc(num = 156, format = "privilege operation skipped: {}, empty privilege list, tenantId={}")
    PrivilegeOperationSkipped,

    @Desc(num = 157, format = "privilege operation successful: {}, tenantId={}")
    PrivilegeOperationSuccessful,

    @Desc(num = 158, format = "privilege operation failed: {}, tenantId={}, message: {}")
    PrivilegeOperationFailed

}
