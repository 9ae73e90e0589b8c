/*
 * The first step of a delete: it requires the service to be DELETING, and its inherited rollback
 * restores the former status.
 */
package com.veldevel.ocp.service.task.business.arbitration;

import com.veldevel.ocp.core.constant.ob.arbitration.ArbitrationServiceStatus;

public class PrepareDeleteArbitrationServiceTask extends AbstractPrepareArbitrationTask {

    public PrepareDeleteArbitrationServiceTask() {
        super("Prepare to delete arbitration service", ArbitrationServiceStatus.DELETING);
    }
}
