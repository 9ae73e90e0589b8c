/*
 * Maps the ob_zone_compaction table as a JPA entity. Each row records a zone's compaction by
 * cluster id, zone name and version, with its status, timing, a timeout flag and a TEXT column of
 * JSON. Lombok supplies accessors, a builder and constructors.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.obsdk.operator.compaction.model.ObCompactionStatus;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "ob_zone_compaction")
public class ObZoneCompactionEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long clusterId;

    private String zoneName;

    private Long version;

    /**
     * Stored as the constant's name, so renaming an ObCompactionStatus constant leaves existing
     * rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    private ObCompactionStatus status;

    private OffsetDateTime startTime;

    private OffsetDateTime endTime;

    private Long durationSeconds;

    /**
     * A Boolean wrapper, so it is null when a row was saved without it.
     */
    private Boolean compactionTimeout;

    /**
     * JSON of the zone's slowest servers during the compaction.
     */
    @Column(columnDefinition = "TEXT")
    private String performanceTopJson;
}
