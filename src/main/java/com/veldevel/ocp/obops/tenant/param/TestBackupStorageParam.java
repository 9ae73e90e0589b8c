package com.veldevel.ocp.obops.tenant.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TestBackupStorageParam {

    private Long primaryTenantId;
    /** Storage to test; null means the storage of the primary's backup strategy. */
    private BackupConfigParam backupConfig;
}
