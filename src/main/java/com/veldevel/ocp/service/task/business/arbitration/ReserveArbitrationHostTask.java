/*
 * Records in the host service bookkeeping that the service holds its host, keyed by host id, the
 * ARBITRATION type and the service name, together with its version. Rollback releases the same
 * key, so a failed task does not leave the host held.
 */
package com.veldevel.ocp.service.task.business.arbitration;

import com.veldevel.ocp.compute.host.HostServiceManager;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.util.BeanUtils;

/**
 * Records that the service holds its host, under the name "ip:port" that move-out and delete release.
 */
public class ReserveArbitrationHostTask extends AbstractArbitrationTask {

    public ReserveArbitrationHostTask() {
        super("Reserve arbitration host", 60);
    }

    @Override
    public Context run(Context context) {
        ArbitrationServiceEntity entity = arbitration(context);
        BeanUtils.getBean(HostServiceManager.class).reserveHostInternal(entity.getHost().getId(),
                HostServiceType.ARBITRATION, entity.getServiceName(), entity.getVersion(), null);
        return context;
    }

    @Override
    public Context rollback(Context context) {
        ArbitrationServiceEntity entity = arbitration(context);
        // This key must match the one used by reserve here and by
        // DeleteArbitrationServiceInfoTask, or the release finds no reservation.
        BeanUtils.getBean(HostServiceManager.class).unReserveHost(entity.getHost().getId(),
                HostServiceType.ARBITRATION, entity.getServiceName());
        return context;
    }
}
