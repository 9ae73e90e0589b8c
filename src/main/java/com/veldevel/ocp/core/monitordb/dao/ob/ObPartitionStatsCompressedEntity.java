/*
 * JPA entity for one row of ob_partition_stats_compressed, which holds a tenant's partition
 * statistics taken at one time as a compressed blob.
 */
package com.veldevel.ocp.core.monitordb.dao.ob;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A snapshot of a tenant's partition statistics: Snappy-compressed UTF-8 JSON.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "ob_partition_stats_compressed")
public class ObPartitionStatsCompressedEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * A snapshot is looked up by cluster id, tenant name, tenant id and timestamp together.
     */
    private Long clusterId;

    private String tenantName;

    private Long obTenantId;

    /**
     * Epoch seconds of the snapshot.
     */
    private Long timestamp;

    /**
     * Raw compressed bytes; they must be Snappy-decompressed and read as UTF-8 JSON before use.
     */
    @Column(columnDefinition = "LONGBLOB")
    private byte[] valueCompressedBinary;
}
