package com.veldevel.ocp.core.constant.credential;

/**
 * What a stored credential gives access to.
 */
public enum AccessTargetType {
    OB,
    KMS,
    KEYSTORE
}
