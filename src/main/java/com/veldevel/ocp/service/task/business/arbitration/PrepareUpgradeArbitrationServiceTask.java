/*
 * The first step of an upgrade: it requires the service to be UPGRADING, and its inherited
 * rollback restores the former status.
 */
package com.veldevel.ocp.service.task.business.arbitration;

import com.veldevel.ocp.core.constant.ob.arbitration.ArbitrationServiceStatus;

public class PrepareUpgradeArbitrationServiceTask extends AbstractPrepareArbitrationTask {

    public PrepareUpgradeArbitrationServiceTask() {
        super("Prepare to upgrade arbitration service", ArbitrationServiceStatus.UPGRADING);
    }
}
