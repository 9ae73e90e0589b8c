package com.veldevel.backup.core.data.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Which tenant of which cluster a backup destination holds backups of.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TenantBackupFormatInfo {

    private Long obTenantId;
    private String tenantName;
    private Long obClusterId;
    private String clusterName;
}
