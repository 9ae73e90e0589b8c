/*
 * Two constants, DEFAULT and OBD, with no fields or behaviour attached.
 */
package com.veldevel.ocp.obops.cluster.model;

public enum DiskPathStyle {
    DEFAULT,
    OBD;
}
