/*
 * Prepares a zone stop: sets the zone to STOPPING and uses the rollback shared by
 * AbstractPrepareObZoneTask.
 */
package com.veldevel.ocp.service.task.business.zone;

import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;

public class PrepareStopObZoneTask extends AbstractPrepareObZoneTask {

    public PrepareStopObZoneTask() {
        super("Prepare to stop zone", ObZoneStatus.STOPPING);
    }
}
