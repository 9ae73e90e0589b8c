/*
 * Maps a compute host row: its identity, network placement, status, and platform and hardware data
 * kept as raw JSON text. The services that reserved the host are loaded with it, read by host_id
 * from compute_host_service. Those rows are written separately as HostServiceEntity records,
 * because this side maps the column read-only.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.entity;

import com.veldevel.ocp.core.constant.compute.HostStatus;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "compute_host")
public class HostEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String name;
    /**
     * Unique and required, so saving a second host with the same inner IP fails with a constraint
     * violation when the session is flushed.
     */
    @Column(unique = true, nullable = false)
    private String innerIpAddress;
    private String architecture;
    private String operatingSystem;
    private String operatingSystemVersion;
    private String typeName;
    @Enumerated(EnumType.STRING)
    private HostStatus status;
    private Long idcId;
    private Long vpcId;
    /** JSON list of IoBenchStair measured on the host */
    @Column(columnDefinition = "TEXT")
    private String ioPerformanceJson;
    /** JSON of HardwareConfig */
    @Column(columnDefinition = "TEXT")
    private String hardwareConfigJson;
    /**
     * No timestamp annotation fills these fields, so they stay null unless set explicitly.
     */
    private OffsetDateTime createTime;
    private OffsetDateTime updateTime;

    /** services that reserved the host (read-only here, written through HostServiceRepository) */
    @OneToMany(fetch = FetchType.EAGER)
    @JoinColumn(name = "host_id", insertable = false, updatable = false)
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    @Builder.Default
    private List<HostServiceEntity> services = new ArrayList<>();
}
