/*
 * Reads ob_cluster rows as a flat, read-only entity. Because of @Immutable, Hibernate does not
 * write back changes to loaded instances, so the setters from @Data only alter the object in
 * memory. It carries the cluster's identity, kind, state, version, rootserver text and audit
 * times, and maps no relation to other entities.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.core.constant.ob.cluster.ClusterMode;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.cluster.ObSyncStatus;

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
 * Read-only flat view of an ob_cluster row, without its relations.
 */
@Data
@Entity
@Immutable
@Table(name = "ob_cluster")
public class ObClusterOverview {

    // same id mapping as the writing entity, so the shared table keeps its auto-increment id
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private Long obClusterId;

    /**
     * Enums are stored by constant name, so renaming a constant leaves existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    private ObClusterType type;

    @Enumerated(EnumType.STRING)
    private ObClusterStatus status;

    @Enumerated(EnumType.STRING)
    private ObSyncStatus syncStatus;

    @Enumerated(EnumType.STRING)
    private ClusterMode clusterMode;

    private String obVersion;

    /**
     * Held as a raw string in a TEXT column; this class does not parse it.
     */
    @Column(columnDefinition = "TEXT")
    private String rootserverJson;

    @Column(name = "vpc_id")
    private Long vpcId;

    private String creator;

    private OffsetDateTime createTime;

    private OffsetDateTime updateTime;
}
