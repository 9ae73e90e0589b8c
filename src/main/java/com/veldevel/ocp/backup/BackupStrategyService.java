/*
 * Looks up the backup strategy that governs a cluster or tenant. It turns the newest matching
 * metadb row into an OcpBackupStrategy and parses the storage config that the row keeps as JSON.
 */
package com.veldevel.ocp.backup;

import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.metadb.repo.backup.BackupStrategyEntity;
import com.veldevel.ocp.core.metadb.repo.backup.BackupStrategyRepository;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Backup strategies of clusters and tenants, kept in the metadb.
 */
@Service
public class BackupStrategyService {

    @Autowired
    private BackupStrategyRepository backupStrategyRepository;

    /**
     * The strategy that applies to the object: the tenant's own one, else its cluster's; null when
     * there is none.
     */
    public OcpBackupStrategy getPriorityStrategy(ObBackupObject backupObject) {
        // Starts empty so that a cluster-level object, whose tenant id is null, skips the tenant
        // lookup and goes straight to the cluster fallback.
        Optional<BackupStrategyEntity> entity = Optional.empty();
        if (backupObject.getTenantId() != null) {
            entity = backupStrategyRepository.findFirstByClusterIdAndTenantIdOrderByIdDesc(
                    backupObject.getClusterId(), backupObject.getTenantId());
        }
        // Also reached when a tenant has no row of its own; the newest cluster row with a null
        // tenant id then applies. Both queries sort by id descending, so the latest saved row
        // wins.
        if (entity.isEmpty()) {
            entity = backupStrategyRepository.findFirstByClusterIdAndTenantIdIsNullOrderByIdDesc(
                    backupObject.getClusterId());
        }
        // The object is built from the row, not from the argument, so a tenant that falls back
        // gets a null tenant id and the CLUSTER dimension. A null config column gives a null
        // storage config.
        return entity.map(e -> OcpBackupStrategy.builder()
                .id(e.getId())
                .obBackupObject(new ObBackupObject(e.getClusterId(), e.getTenantId()))
                .backupMode(e.getBackupMode())
                .obBackupServiceStorageConfig(e.getStorageConfigJson() == null ? null
                        : JsonUtils.fromJson(e.getStorageConfigJson(), ObBackupServiceStorageConfig.class))
                .build()).orElse(null);
    }
}
