/*
 * The first step of a stop: it requires the service to be STOPPING, and its inherited rollback
 * restores the former status.
 */
package com.veldevel.ocp.service.task.business.arbitration;

import com.veldevel.ocp.core.constant.ob.arbitration.ArbitrationServiceStatus;

public class PrepareStopArbitrationServiceTask extends AbstractPrepareArbitrationTask {

    public PrepareStopArbitrationServiceTask() {
        super("Prepare to stop arbitration service", ArbitrationServiceStatus.STOPPING);
    }
}
