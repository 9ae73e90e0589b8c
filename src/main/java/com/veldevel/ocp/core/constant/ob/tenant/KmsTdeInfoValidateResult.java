/*
 * Outcomes of validating KMS encryption settings: valid, an invalid KMS host, or a CMK that does
 * not exist.
 */
package com.veldevel.ocp.core.constant.ob.tenant;

public enum KmsTdeInfoValidateResult {
    VALID,
    KMS_HOST_INVALID,
    CMK_NOT_EXISTS
}
