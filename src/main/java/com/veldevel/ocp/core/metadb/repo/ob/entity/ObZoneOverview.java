package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

import org.hibernate.annotations.Immutable;

/**
 * Read-only flat view of an ob_zone row.
 */
@Data
@Entity
@Immutable
@Table(name = "ob_zone")
public class ObZoneOverview {

    // same id mapping as the writing entity, so the shared table keeps its auto-increment id
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "cluster_id")
    private Long clusterId;

    private String name;

    @Enumerated(EnumType.STRING)
    private ObZoneStatus status;

    private Long idcId;

    private String architecture;

    private String packageOperatingSystem;

    private OffsetDateTime createTime;

    private OffsetDateTime updateTime;
}
