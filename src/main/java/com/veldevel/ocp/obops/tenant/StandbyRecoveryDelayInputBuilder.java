package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obsdk.accessor.standby.model.ChangeLogRestoreSourceInput;

/**
 * Builds the log restore source input that carries a standby's new recovery delay.
 */
public interface StandbyRecoveryDelayInputBuilder {

    ChangeLogRestoreSourceInput buildChangeInput(ObTenantEntity standby, Long recoveryDelaySeconds);
}
