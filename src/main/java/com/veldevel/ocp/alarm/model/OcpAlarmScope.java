package com.veldevel.ocp.alarm.model;

/**
 * What an alarm is about: an ob cluster, or the logs of one.
 */
public enum OcpAlarmScope {
    OCEANBASE,
    OCEANBASELOG;
}
