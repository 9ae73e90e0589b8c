/*
 * Maps a row of alarm_event. It holds the alarm's type, app, scope, level and status, the ob
 * cluster it concerns, its labels, and how many times and when it occurred.
 */
package com.veldevel.ocp.core.metadb.repo.alarm;

import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.core.metadb.repo.converter.JsonConverters;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An alarm: raised once, counted again while it stays active with the same type and labels.
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "alarm_event")
public class AlarmEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String alarmType;

    /**
     * Enum fields here are stored by constant name, so a row holding a name the enum no longer has
     * fails to load.
     */
    @Enumerated(EnumType.STRING)
    private OcpAppType appType;

    @Enumerated(EnumType.STRING)
    private OcpAlarmScope scope;

    private String level;

    @Enumerated(EnumType.STRING)
    private OcpAlarmStatus status;

    private String obClusterName;

    private String obClusterId;

    /**
     * The whole label map is kept as one JSON value in a TEXT column through the shared string-map
     * converter, so a single label cannot be matched as a separate column.
     */
    @Convert(converter = JsonConverters.StringMap.class)
    @Column(columnDefinition = "TEXT")
    private Map<String, String> labels;

    private Integer occurrences;

    private OffsetDateTime firstOccurTime;

    private OffsetDateTime lastOccurTime;
}
