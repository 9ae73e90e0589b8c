/*
 * The final cleanup of a service delete: it drops the host reservation kept under the service
 * name, then deletes the service's metadb row by id.
 */
package com.veldevel.ocp.service.task.business.arbitration;

import com.veldevel.ocp.compute.host.HostServiceManager;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.service.task.util.Beans;

/**
 * Releases the host and removes the service row (with its tags and organization binding).
 */
public class DeleteArbitrationServiceInfoTask extends AbstractArbitrationTask {

    public DeleteArbitrationServiceInfoTask() {
        super("Delete arbitration service info", 60);
    }

    @Override
    public Context run(Context context) {
        // The row is read before anything else because its host id and service name are needed for
        // the release, and the delete removes them.
        ArbitrationServiceEntity entity = arbitration(context);
        BeanUtils.getBean(HostServiceManager.class).unReserveHost(entity.getHost().getId(),
                HostServiceType.ARBITRATION, entity.getServiceName());
        Beans.arbitrationDaoManager().deleteArbitrationService(entity.getId());
        return context;
    }
}
