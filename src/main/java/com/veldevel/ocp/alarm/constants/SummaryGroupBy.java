/*
 * Whether alarm summaries count per alarm level or per alarm scope.
 */
package com.veldevel.ocp.alarm.constants;

public enum SummaryGroupBy {
    LEVEL,
    SCOPE;
}
