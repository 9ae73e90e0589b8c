package com.veldevel.ocp.alarm.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An alarm raised by the platform: its type and labels; the level defaults by type when not set.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpAlarm {

    private String alarmType;
    private String level;
    private OcpLabels labels;
}
