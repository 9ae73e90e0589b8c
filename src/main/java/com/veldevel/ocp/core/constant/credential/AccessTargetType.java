package com.veldevel.ocp.core.constant.credential;

/**
 * What a stored credential gives access to.
 */
public enum AccessTargetType {
    OB,
    KMS,
    KEYSTORE,
    /** SQL-audit storages: the log service (SLS) and OpenSearch/ES */
    SLS,
    ES,
    /** an object storage (access key), e.g. the shared storage of a cluster, found by name */
    OBJECT_STORAGE
}
