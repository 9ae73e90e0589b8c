/*
 * Alarm states; only an ACTIVE alarm is counted again when it recurs.
 */
package com.veldevel.ocp.alarm.model;

public enum OcpAlarmStatus {
    ACTIVE,
    SILENCED;
}
