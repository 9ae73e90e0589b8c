package com.veldevel.ocp.obops.tenant.model;

import com.veldevel.ocp.core.constant.ob.tenant.TenantRestoreStatus;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObLsLogRestoreStatus;
import java.util.List;
import lombok.Data;

/**
 * Replay state of a standby tenant.
 */
@Data
public class LogRestoreInfo {

    private Long syncScn;
    private Long readableScn;
    /** Sync delay behind the primary, in seconds. */
    private Double delayTime;
    private Long recoveryDelaySeconds;
    private List<ObLsLogRestoreStatus> obLsLogRestoreStatusList;
    private TenantRestoreStatus tenantRestoreStatus;
}
