/*
 * Plain data holder for one log archive round of a tenant; BackupInfoService reads its start and
 * checkpoint SCNs, start time and path to work out how far logs reach.
 */
package com.veldevel.backup.core.obsdk.model;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A log archive round of a tenant.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObLogBackupTask {

    private Long tenantId;

    private Long roundId;

    private Long destId;

    /** DOING, STOP, INTERRUPTED, ... */
    private String status;

    private Long startScn;

    private Long checkpointScn;

    private String path;

    private OffsetDateTime startTime;
}
