package com.veldevel.ocp.service.task.business.arbitration;

import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.task.common.Context;

import lombok.extern.slf4j.Slf4j;

/**
 * Stops the service process and waits until it is gone; a process already down is fine. Rollback starts a
 * service that was running before the task again (best effort, so the status is still restored).
 */
@Slf4j
public class StopArbitrationServiceTask extends AbstractArbitrationTask {

    public StopArbitrationServiceTask() {
        super("Stop arbitration service", 300);
    }

    @Override
    public Context run(Context context) {
        stopProcess(arbitration(context));
        return context;
    }

    @Override
    public Context rollback(Context context) {
        if (formerRunning(context)) {
            try {
                ArbitrationServiceEntity entity = arbitration(context);
                startProcess(entity, entity.getMonitorPort());
            } catch (Exception e) {
                log.warn("failed to start arbitration service {} again", arbitrationId(context), e);
            }
        }
        return context;
    }
}
