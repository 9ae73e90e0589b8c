/*
 * Which app an alarm belongs to, taken from its app label.
 */
package com.veldevel.ocp.alarm.model;

public enum OcpAppType {
    LOG,
    OCEANBASE;
}
