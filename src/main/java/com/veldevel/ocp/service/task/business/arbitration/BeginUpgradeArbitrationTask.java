/*
 * A checkpoint that runs once for all services of the task. It checks that each service's row is
 * UPGRADING and that no observer process listens on its service port, and it logs the current and
 * target version. It writes nothing, so a failure here stops the task before any package is
 * installed.
 */
package com.veldevel.ocp.service.task.business.arbitration;

import com.veldevel.ocp.core.constant.ob.arbitration.ArbitrationServiceStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

/**
 * The checkpoint between stopping and installing, run once for all services of the task: each must be
 * upgrading and its process down before a new package goes over it.
 */
@Slf4j
public class BeginUpgradeArbitrationTask extends AbstractArbitrationTask {

    public BeginUpgradeArbitrationTask() {
        super("Begin upgrade arbitration", 120);
    }

    @Override
    public Context run(Context context) {
        // listByIdIn returns only rows that still exist, so an id whose service is gone is skipped
        // rather than failing the check.
        for (ArbitrationServiceEntity entity : Beans.arbitrationDaoManager().listByIdIn(arbitrationIds(context))) {
            ExceptionUtils.require(entity.getStatus() == ArbitrationServiceStatus.UPGRADING,
                    ErrorCodes.ARBITRATION_INVALID_SERVICE_STATUS, entity.getServiceName(), entity.getStatus());
            // The status check comes first, so a service in the wrong status fails with the status
            // error even if its process is also still up.
            if (processExists(entity)) {
                throw new IllegalStateException("arbitration service " + entity.getServiceName() + " still runs");
            }
            log.info("upgrade arbitration service {} from {} to {}", entity.getServiceName(), entity.getVersion(),
                    context.get(ContextKey.TARGET_ARBITRATION_VERSION));
        }
        return context;
    }
}
