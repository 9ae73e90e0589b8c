package com.veldevel.ocp.obops.tenant.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TestLogBackupStorageParam {

    /** Tenant whose stored log backup config is tested when backupConfig is null. */
    private Long targetTenantId;
    private BackupConfigParam backupConfig;
}
