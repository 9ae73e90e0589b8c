package com.veldevel.ocp.obops.cluster.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Compaction settings of a cluster, each backed by a cluster parameter (see
 * CompactionSettingsMapper). Every field converts to and from its parameter's string value.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClusterCompactionSettings {

    /** major_freeze_duty_time, "HH:mm" or "disable" */
    private String majorFreezeDutyTime;
    private Boolean majorFreezeDutyEnabled;
    /** zone_merge_timeout in hours */
    private Integer zoneCompactionTimeoutHours;
    private Integer compactionThreadCount;
    private Boolean enableCompactionByTurn;
    private Integer zoneCompactionConcurrency;
    private Integer minorCompactTrigger;
    private Integer minorFreezeTimes;
    private Integer minorCompactionConcurrency;
    private Integer freezeTriggerPercentage;
    private Integer defaultProgressiveCompactionNum;
}
