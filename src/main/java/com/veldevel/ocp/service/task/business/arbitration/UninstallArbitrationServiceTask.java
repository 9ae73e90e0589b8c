/*
 * Passes the id of this branch's service to the operation handler, which removes its package and
 * files from the host.
 */
package com.veldevel.ocp.service.task.business.arbitration;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.service.task.util.Beans;

/**
 * Removes the service's rpm and files from its host.
 */
public class UninstallArbitrationServiceTask extends AbstractArbitrationTask {

    public UninstallArbitrationServiceTask() {
        super("Uninstall arbitration service", 3600);
    }

    @Override
    public Context run(Context context) {
        Beans.arbitrationOperationHandler().uninstallArbitrationService(arbitrationId(context));
        return context;
    }
}
