/*
 * Marks the step's server STARTING in the metadb; rollback recomputes its statuses from the live
 * cluster.
 */
package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;

public class PrepareStartObServerTask extends AbstractPrepareObServerTask {

    public PrepareStartObServerTask() {
        super("Prepare to start observer", ObServerStatus.STARTING);
    }
}
