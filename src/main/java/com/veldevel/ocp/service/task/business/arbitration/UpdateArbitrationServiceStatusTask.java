/*
 * Moves the arbitration service to TARGET_ARBITRATION_STATUS in the metadb and publishes a
 * transition event from the entity's previous status to the target. Rollback hands the restore to
 * restoreFormerStatus in the base task.
 */
package com.veldevel.ocp.service.task.business.arbitration;

import com.veldevel.ocp.core.constant.ob.arbitration.ArbitrationServiceStatus;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.internal.arbitration.ArbitrationServiceStatusTransitionEvent;
import com.veldevel.ocp.service.task.util.Beans;

/**
 * Ends the operation: the service takes TARGET_ARBITRATION_STATUS (the transition is recorded); rollback
 * puts FORMER_ARBITRATION_STATUS back.
 */
public class UpdateArbitrationServiceStatusTask extends AbstractArbitrationTask {

    public UpdateArbitrationServiceStatusTask() {
        super("Update arbitration service status", 60);
    }

    @Override
    public Context run(Context context) {
        ArbitrationServiceEntity entity = arbitration(context);
        // valueOf fails with an exception if the context value is missing or names no constant; in
        // that case nothing has been written yet.
        ArbitrationServiceStatus target =
                ArbitrationServiceStatus.valueOf(context.get(ContextKey.TARGET_ARBITRATION_STATUS));
        Beans.arbitrationDaoManager().updateArbitrationStatus(entity.getId(), target);
        // The entity was loaded before the status update, so fromStatus is its status as it was
        // read at the start of run.
        BeanUtils.publishEvent(ArbitrationServiceStatusTransitionEvent.builder().arbitrationServiceId(entity.getId())
                .fromStatus(entity.getStatus()).toStatus(target).build());
        return context;
    }

    @Override
    public Context rollback(Context context) {
        restoreFormerStatus(context);
        return context;
    }
}
