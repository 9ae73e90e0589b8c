package com.veldevel.ocp.alarm.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The alarms of one cluster to count: by app type, scope (any when null) and statuses.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AlarmSummaryQueryParams {

    private OcpAppType appType;
    private OcpAlarmScope alarmScope;
    private String obClusterName;
    private String obClusterId;
    private List<String> alarmStatuses;
}
