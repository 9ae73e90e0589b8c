/*
 * Prepares a zone restart: sets the zone to RESTARTING and uses the rollback shared by
 * AbstractPrepareObZoneTask.
 */
package com.veldevel.ocp.service.task.business.zone;

import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;

public class PrepareRestartObZoneTask extends AbstractPrepareObZoneTask {

    public PrepareRestartObZoneTask() {
        super("Prepare to restart zone", ObZoneStatus.RESTARTING);
    }
}
