/*
 * Maps a service's reservation of a host. A given combination of host, type and name may appear
 * only once.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.entity;

import com.veldevel.ocp.core.constant.compute.HostServiceType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One service (an ob cluster, an arbitration service) that reserved a host.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "compute_host_service",
        uniqueConstraints = @UniqueConstraint(columnNames = {"host_id", "type", "name"}))
public class HostServiceEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    // This field is what writes host_id. HostEntity maps the same column read-only to list a
    // host's services.
    @Column(name = "host_id", nullable = false)
    private Long hostId;
    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private HostServiceType type;
    @Column(nullable = false)
    private String name;
    private String version;
    private String description;
    // As on the host, no annotation fills these times; they stay null unless set.
    private OffsetDateTime createTime;
    private OffsetDateTime updateTime;
}
