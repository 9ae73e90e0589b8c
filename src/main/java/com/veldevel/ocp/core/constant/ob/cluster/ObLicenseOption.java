package com.veldevel.ocp.core.constant.ob.cluster;

/**
 * Features a cluster's license may enable.
 */
public enum ObLicenseOption {
    MULTI_TENANT,
    PRIMARY_STANDBY
}
