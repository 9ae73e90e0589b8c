/*
 * Declares host statuses; OFFLINE is the only one defined here.
 */
package com.veldevel.ocp.core.constant.compute;

public enum HostStatus {
    OFFLINE
}
