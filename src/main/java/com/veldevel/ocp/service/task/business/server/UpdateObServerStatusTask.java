/*
 * Compares the stored status with the one ServerTaskUtils.liveStatus derives, always writes the
 * derived status back, and publishes a ServerStatusTransitionEvent only when the two differ. The
 * event carries an observation chosen by the new status.
 */
package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.operation.status.Observation;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.internal.diag.ObObservation;
import com.veldevel.ocp.obops.internal.diag.ServerStatusTransitionEvent;
import com.veldevel.ocp.service.task.util.Beans;

import java.time.OffsetDateTime;

/**
 * Records the server's status as its state in the ob cluster and its process show it; a change is
 * published as a transition with what was observed.
 */
public class UpdateObServerStatusTask extends AbstractServerTask {

    public UpdateObServerStatusTask() {
        super("Update observer status", 60);
    }

    @Override
    public Context run(Context context) {
        ObServerEntity server = ServerTaskUtils.server(context);
        // Read before the update so the comparison below uses the stored value, not the one just
        // written.
        ObServerStatus former = server.getStatus();
        ObServerStatus status = ServerTaskUtils.liveStatus(context, server);
        Beans.clusterDaoManager().updateServer(server.getId(), status);
        if (status != former) {
            BeanUtils.publishEvent(ServerStatusTransitionEvent.builder().serverId(server.getId()).fromStatus(former)
                    .toStatus(status).observation(observation(status)).build());
        }
        return context;
    }

    private static Observation observation(ObServerStatus status) {
        switch (status) {
            case PROCESS_STOPPED:
                return ObObservation.server().processNotExist();
            case SERVICE_STOPPED:
                // The recorded stop time is when this task ran, not when the service actually
                // stopped.
                return ObObservation.server().stopTime(OffsetDateTime.now());
            case UNAVAILABLE:
                return ObObservation.server().inactive();
            case DELETING:
                return ObObservation.server().deleting();
            // Any other status, ACTIVE for example, gives a null observation, and the event is
            // still published with it.
            default:
                return null;
        }
    }
}
