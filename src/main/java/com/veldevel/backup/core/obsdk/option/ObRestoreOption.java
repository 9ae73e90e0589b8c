package com.veldevel.backup.core.obsdk.option;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A physical restore of a tenant from backup: where the backup lies, what to restore to, and the
 * new tenant's name, resource pools and placement.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObRestoreOption {

    private Long restoreJobId;

    private String backupClusterName;

    private Long backupObClusterId;

    private String sourceTenantName;

    private String destinationTenantName;

    /** Resource pool names joined by ','. */
    private String resourcePoolList;

    private String locality;

    private String primaryZone;

    /** The data and the log destinations joined by ','. */
    private String backupDestination;

    private String dataBackupDestination;

    private String logArchiveDestination;

    /** Restore up to this time; null for the newest restorable point. */
    private OffsetDateTime restoreOffsetDateTime;

    private String backupKeyPath;

    @ToString.Exclude
    private String backupPassword;

    private String description;
}
