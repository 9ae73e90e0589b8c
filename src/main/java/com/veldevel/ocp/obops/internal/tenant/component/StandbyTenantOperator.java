/*
 * Declares the three standby-tenant operations that return a task instance. It also offers a
 * factory that picks the Spring bean implementing them from the log transport mode, so callers
 * branch on mode only through getOperator.
 */
package com.veldevel.ocp.obops.internal.tenant.component;

import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.tenant.param.CreateStandbyTenantParam;
import com.veldevel.ocp.obops.tenant.param.ModifyTenantLogRestoreSourceParam;
import com.veldevel.ocp.obops.tenant.param.SwitchoverObTenantParam;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;

public interface StandbyTenantOperator {
    TaskInstance createStandbyTenant(Long clusterId, Long tenantId, CreateStandbyTenantParam param);
    TaskInstance switchoverObTenant(Long juniorTenantEntityId, SwitchoverObTenantParam param);
    TaskInstance modifyRestoreSource(Long tenantId, ModifyTenantLogRestoreSourceParam param);

    /**
     * NETWORK and LOG_BACKUP map to their own bean classes. Any other mode value throws the
     * module's IllegalArgumentException with COMMON_ILLEGAL_ARGUMENT, and a null mode fails in the
     * switch itself with a NullPointerException.
     */
    public static StandbyTenantOperator getOperator(LogTransportMode mode) {
        switch (mode) {
            case NETWORK:
                return BeanUtils.getBean(NetworkStandbyTenantOperator.class);
            case LOG_BACKUP:
                return BeanUtils.getBean(LogBackupStandbyTenantOperator.class);
            default:
                throw new IllegalArgumentException(ErrorCodes.COMMON_ILLEGAL_ARGUMENT, mode);
        }
    }
}
