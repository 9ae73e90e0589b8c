/*
 * Marks the step's server RESTARTING in the metadb; rollback recomputes server, zone and cluster
 * statuses.
 */
package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;

public class PrepareRestartObServerTask extends AbstractPrepareObServerTask {

    public PrepareRestartObServerTask() {
        super("Prepare to restart observer", ObServerStatus.RESTARTING);
    }
}
