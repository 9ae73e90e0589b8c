/*
 * Prepares a zone start: sets the zone to STARTING and uses the rollback shared by
 * AbstractPrepareObZoneTask.
 */
package com.veldevel.ocp.service.task.business.zone;

import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;

public class PrepareStartObZoneTask extends AbstractPrepareObZoneTask {

    public PrepareStartObZoneTask() {
        super("Prepare to start zone", ObZoneStatus.STARTING);
    }
}
