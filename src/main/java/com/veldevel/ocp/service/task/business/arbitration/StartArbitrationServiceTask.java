package com.veldevel.ocp.service.task.business.arbitration;

import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.task.common.Context;

/**
 * Starts the service process (with the monitor port an upgrade asks for) and waits until it listens.
 * Rollback stops it again.
 */
public class StartArbitrationServiceTask extends AbstractArbitrationTask {

    public StartArbitrationServiceTask() {
        super("Start arbitration service", 300);
    }

    @Override
    public Context run(Context context) {
        ArbitrationServiceEntity entity = arbitration(context);
        startProcess(entity, monitorPort(context, entity));
        return context;
    }

    @Override
    public Context rollback(Context context) {
        stopProcess(arbitration(context));
        return context;
    }
}
