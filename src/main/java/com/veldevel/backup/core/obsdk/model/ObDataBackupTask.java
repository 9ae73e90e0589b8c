/*
 * Plain data holder, with Lombok builder and accessors, for one data backup job of a tenant: its
 * ids, type, status, destination path and start time.
 */
package com.veldevel.backup.core.obsdk.model;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A data backup job of a tenant.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObDataBackupTask {

    private Long tenantId;

    private Long jobId;

    private Long backupSetId;

    /** FULL or INCREMENTAL */
    private String backupType;

    private String status;

    private String path;

    private OffsetDateTime startTime;
}
