package com.veldevel.ocp.core.model.alarm;

import com.veldevel.ocp.alarm.model.OcpAlarmScope;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Number of alarms of one level or scope.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AlarmSummary {

    private String level;
    private OcpAlarmScope scope;
    private Long count;
}
