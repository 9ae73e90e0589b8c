package com.veldevel.ocp.core.metadb.repo.backup;

import com.veldevel.backup.core.enums.DataBackupMode;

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

/**
 * A data backup of a tenant written to a backup destination: the catalogue the recoverable time
 * ranges are worked out from. The tenant and cluster names and ids are kept as they were at backup
 * time, so the record still tells whose backup a destination holds after they change.
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "backup_data_set")
public class BackupSetEntity {

    public enum Status {
        RUNNING, SUCCESSFUL, FAILED
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long clusterId;

    private Long tenantId;

    private Long obClusterId;

    private String clusterName;

    private Long obTenantId;

    private String tenantName;

    @Enumerated(EnumType.STRING)
    private DataBackupMode dataBackupMode;

    /** The data destination without scheme, parameters and trailing '/'. */
    private String dataPath;

    /** The log destination the same way, when log backup ran alongside. */
    private String logPath;

    @Enumerated(EnumType.STRING)
    private Status status;

    private Long taskId;

    private OffsetDateTime startTime;

    /** When the backup was complete: the earliest point it restores to. */
    private OffsetDateTime endTime;
}
