/*
 * A JPA entity for table mc_ocp_cluster, one row per platform instance, with its unique address, a
 * leader flag and a creation time set on insert.
 */
package com.veldevel.ocp.core.metadb.repo.mc.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.CreationTimestamp;

/**
 * A platform instance taking part in multi-cluster mode.
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "mc_ocp_cluster")
public class McOcpClusterEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(unique = true)
    private String address;

    /**
     * Mapped to is_leader; the repository finds the first row with it set.
     */
    @Column(name = "is_leader")
    private boolean leader;

    @CreationTimestamp
    private OffsetDateTime createTime;
}
