/*
 * A JPA entity for table mc_ob_cluster, tying an ob cluster's id and name to a platform cluster,
 * with its type, version, architecture and rootserver text.
 */
package com.veldevel.ocp.core.metadb.repo.mc.entity;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Multi-cluster record of an ob cluster (see McObCluster).
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "mc_ob_cluster")
public class McObClusterEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long ocpClusterId;
    private Long obClusterId;
    private String obClusterName;
    private Long ocpObClusterId;
    /**
     * Stored by constant name, so renaming an ObClusterType constant breaks existing rows.
     */
    @Enumerated(EnumType.STRING)
    private ObClusterType type;
    private String architecture;
    private String obVersion;
    /**
     * Kept as raw text; no converter is applied, so callers parse it themselves.
     */
    @Column(columnDefinition = "TEXT")
    private String rootserverJson;
    private Long lockerId;
}
