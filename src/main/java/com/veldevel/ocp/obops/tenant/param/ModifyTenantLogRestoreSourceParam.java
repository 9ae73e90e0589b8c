/*
 * Lombok data holder grouping a source tenant id, a LogTransportMode, a recovery delay in seconds
 * and a BackupConfigParam; unset fields stay null.
 */
package com.veldevel.ocp.obops.tenant.param;

import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ModifyTenantLogRestoreSourceParam {

    private Long sourceTenantId;
    private LogTransportMode logTransportMode;
    private Long recoveryDelaySeconds;
    private BackupConfigParam backupConfig;
}
