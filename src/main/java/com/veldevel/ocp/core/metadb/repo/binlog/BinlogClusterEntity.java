package com.veldevel.ocp.core.metadb.repo.binlog;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A binlog service cluster and the ob tenant it keeps its own metadata in.
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "binlog_cluster")
public class BinlogClusterEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private Long metadbTenantId;
}
