/*
 * Sets the arbitration service to the upgrade's target version and new monitor port, then reserves
 * its host service entry again under that version. Before overwriting, run saves the old version
 * and port in the context under keys that end with the service id. Rollback reads those keys and
 * sends the old values through the same update method. That method always saves the entity first
 * and then updates the host reservation.
 */
package com.veldevel.ocp.service.task.business.arbitration;

import com.veldevel.ocp.compute.host.HostServiceManager;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceRepository;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;

/**
 * After an upgrade: records TARGET_ARBITRATION_VERSION and the new monitor port on the service and its host
 * reservation. The former values stay in the context for the rollback.
 */
public class UpdateArbitrationServiceInfoTask extends AbstractArbitrationTask {

    /**
     * Each key gets the entity id appended, so two arbitration services in one context keep
     * separate former values.
     */
    private static final String FORMER_VERSION = "ARBITRATION_FORMER_VERSION_";
    private static final String FORMER_MONITOR_PORT = "ARBITRATION_FORMER_MONITOR_PORT_";

    public UpdateArbitrationServiceInfoTask() {
        super("Update arbitration service info", 60);
    }

    @Override
    public Context run(Context context) {
        ArbitrationServiceEntity entity = arbitration(context);
        context.put(FORMER_VERSION + entity.getId(), entity.getVersion());
        // The port is kept as text because the context holds strings, and rollback parses it back
        // with Integer.valueOf; a missing port stays null in both directions.
        context.put(FORMER_MONITOR_PORT + entity.getId(),
                entity.getMonitorPort() == null ? null : entity.getMonitorPort().toString());
        update(entity, context.get(ContextKey.TARGET_ARBITRATION_VERSION), monitorPort(context, entity));
        return context;
    }

    @Override
    public Context rollback(Context context) {
        ArbitrationServiceEntity entity = arbitration(context);
        String version = context.get(FORMER_VERSION + entity.getId());
        // If no former version is found, because run never stored one or the service had none,
        // rollback leaves the entity untouched.
        if (version != null) {
            String port = context.get(FORMER_MONITOR_PORT + entity.getId());
            update(entity, version, port == null ? null : Integer.valueOf(port));
        }
        return context;
    }

    private static void update(ArbitrationServiceEntity entity, String version, Integer monitorPort) {
        entity.setVersion(version);
        entity.setMonitorPort(monitorPort);
        // The host reservation gets the same version as the entity, but no monitor port.
        BeanUtils.getBean(ArbitrationServiceRepository.class).saveAndFlush(entity);
        BeanUtils.getBean(HostServiceManager.class).reserveHostInternal(entity.getHost().getId(),
                HostServiceType.ARBITRATION, entity.getServiceName(), version, null);
    }
}
