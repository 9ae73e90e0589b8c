/*
 * Prepares a zone deletion: sets the zone to DELETING and uses the rollback shared by
 * AbstractPrepareObZoneTask.
 */
package com.veldevel.ocp.service.task.business.zone;

import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;

public class PrepareDeleteObZoneTask extends AbstractPrepareObZoneTask {

    public PrepareDeleteObZoneTask() {
        super("Prepare to delete zone", ObZoneStatus.DELETING);
    }
}
