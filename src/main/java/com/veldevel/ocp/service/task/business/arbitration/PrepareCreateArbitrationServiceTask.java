package com.veldevel.ocp.service.task.business.arbitration;

import com.veldevel.ocp.core.constant.ob.arbitration.ArbitrationServiceStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

/**
 * A failed create leaves nothing behind: the later steps' rollbacks undo their work on the host, and this
 * one removes the row (with its organization binding), as there is no status a failed service could keep.
 */
@Slf4j
public class PrepareCreateArbitrationServiceTask extends AbstractPrepareArbitrationTask {

    public PrepareCreateArbitrationServiceTask() {
        super("Prepare to create arbitration service", ArbitrationServiceStatus.CREATING);
    }

    @Override
    public Context rollback(Context context) {
        log.info("create of arbitration service {} failed, remove it", arbitrationId(context));
        Beans.arbitrationDaoManager().deleteArbitrationService(arbitrationId(context));
        return context;
    }
}
