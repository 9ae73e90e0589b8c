/*
 * The first step of a restart: it requires the service to be RESTARTING, and its inherited
 * rollback restores the former status.
 */
package com.veldevel.ocp.service.task.business.arbitration;

import com.veldevel.ocp.core.constant.ob.arbitration.ArbitrationServiceStatus;

public class PrepareRestartArbitrationServiceTask extends AbstractPrepareArbitrationTask {

    public PrepareRestartArbitrationServiceTask() {
        super("Prepare to restart arbitration service", ArbitrationServiceStatus.RESTARTING);
    }
}
