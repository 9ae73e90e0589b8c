package com.veldevel.ocp.obops.tenant.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SwitchoverObTenantParam {

    /** The primary tenant. */
    private Long tenantId;
    private Long standbyTenantId;
    /** Start log backup on the standby before it becomes the primary (log backup mode). */
    @Builder.Default
    private Boolean startLogBackup = false;
    private BackupConfigParam backupConfig;
}
