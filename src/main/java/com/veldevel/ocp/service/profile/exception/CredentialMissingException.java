package com.veldevel.ocp.service.profile.exception;

import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

/**
 * No credential is stored for the database user needed to reach an ob tenant.
 */
public class CredentialMissingException extends OcpException {

    public CredentialMissingException(String clusterName, String tenantName, String username) {
        super(ErrorCodes.IAM_CREDENTIAL_REQUIRED, clusterName, tenantName, username);
    }
}
