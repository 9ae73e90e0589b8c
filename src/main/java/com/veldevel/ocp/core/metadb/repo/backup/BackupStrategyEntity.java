/*
 * Maps a backup strategy row: the cluster, the optional tenant, the backup mode, and the storage
 * settings as raw JSON text. Hibernate keeps the create and update times.
 */
package com.veldevel.ocp.core.metadb.repo.backup;

import com.veldevel.backup.core.enums.BackupMode;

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
import lombok.NoArgsConstructor;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

/**
 * A backup strategy of a cluster (tenantId null) or of one tenant of it.
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "backup_strategy")
public class BackupStrategyEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long clusterId;

    /**
     * Null marks the cluster-wide strategy. No unique constraint limits the rows per cluster and
     * tenant, so the repository picks the one with the highest id.
     */
    private Long tenantId;

    @Enumerated(EnumType.STRING)
    private BackupMode backupMode;

    /** ObBackupServiceStorageConfig as JSON. */
    @Column(columnDefinition = "TEXT")
    private String storageConfigJson;

    @CreationTimestamp
    private OffsetDateTime createTime;

    @UpdateTimestamp
    private OffsetDateTime updateTime;
}
