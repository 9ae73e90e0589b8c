/*
 * Pairs a cluster's id, name and cluster id with its alarm summaries; the all-args constructor
 * takes them in field order.
 */
package com.veldevel.ocp.obops.cluster.model;

import com.veldevel.ocp.core.model.alarm.AlarmSummary;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ClusterAlarmSummaries {

    private Long id;
    private String name;
    private Long obClusterId;
    private List<AlarmSummary> alarmSummaries;
}
