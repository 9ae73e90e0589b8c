package com.veldevel.ocp.core.metadb.repo.bindcpucore;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The CPU cores an observer process is bound to. A cluster with such rows has core binding on:
 * servers it gains are bound to the same cores, servers it loses are unbound.
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "ob_server_cpu_core_bind")
public class CpuCoreBindEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long clusterId;

    private String zoneName;

    private Long serverId;

    /** e.g. "0-15" */
    private String cpuCoreRange;
}
