package com.veldevel.ocp.service.task.business.arbitration;

import com.veldevel.ocp.core.constant.ob.arbitration.ArbitrationServiceStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.util.ExceptionUtils;

import lombok.extern.slf4j.Slf4j;

/**
 * First step of an arbitration operation: the service must be in the status the operation set before it
 * submitted the task. Its rollback, the last one of a failed task, puts the former status back.
 */
@Slf4j
public abstract class AbstractPrepareArbitrationTask extends AbstractArbitrationTask {

    private final ArbitrationServiceStatus operatingStatus;

    protected AbstractPrepareArbitrationTask(String name, ArbitrationServiceStatus operatingStatus) {
        super(name, 60);
        this.operatingStatus = operatingStatus;
    }

    @Override
    public Context run(Context context) {
        ArbitrationServiceEntity entity = arbitration(context);
        ExceptionUtils.require(entity.getStatus() == operatingStatus, ErrorCodes.ARBITRATION_INVALID_SERVICE_STATUS,
                entity.getServiceName(), entity.getStatus());
        log.info("{}: {} {} at {}", getName(), entity.getServiceName(), entity.getVersion(), entity.getInstallPath());
        return context;
    }

    @Override
    public Context rollback(Context context) {
        restoreFormerStatus(context);
        return context;
    }
}
