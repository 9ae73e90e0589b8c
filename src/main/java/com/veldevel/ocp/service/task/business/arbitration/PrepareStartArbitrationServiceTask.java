/*
 * The first step of a start: it requires the service to be STARTING, and its inherited rollback
 * restores the former status.
 */
package com.veldevel.ocp.service.task.business.arbitration;

import com.veldevel.ocp.core.constant.ob.arbitration.ArbitrationServiceStatus;

public class PrepareStartArbitrationServiceTask extends AbstractPrepareArbitrationTask {

    public PrepareStartArbitrationServiceTask() {
        super("Prepare to start arbitration service", ArbitrationServiceStatus.STARTING);
    }
}
