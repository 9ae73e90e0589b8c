/*
 * Service kinds that parameters belong to; OBCLUSTER is the only one.
 */
package com.veldevel.ocp.core.constant.parameter;

public enum ServiceType {
    OBCLUSTER
}
