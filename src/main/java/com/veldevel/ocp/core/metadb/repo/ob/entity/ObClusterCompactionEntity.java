package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.obsdk.operator.compaction.model.ObCompactionStatus;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One major compaction (by version) of a cluster. Its zone rows live in ob_zone_compaction under
 * the same cluster id and version, and are attached to {@link #zones} when read.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "ob_cluster_compaction")
public class ObClusterCompactionEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long clusterId;

    private Long version;

    @Enumerated(EnumType.STRING)
    private ObCompactionStatus status;

    private Long frozenVersion;

    private Long globalBroadcastVersion;

    private OffsetDateTime frozenTime;

    private OffsetDateTime startTime;

    private OffsetDateTime endTime;

    private String freezeReason;

    private boolean statsCollected;

    @Transient
    @Builder.Default
    private List<ObZoneCompactionEntity> zones = new ArrayList<>();
}
