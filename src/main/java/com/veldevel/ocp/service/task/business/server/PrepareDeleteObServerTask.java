/*
 * Marks the step's server DELETING in the metadb; rollback recomputes its statuses from the live
 * cluster.
 */
package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;

public class PrepareDeleteObServerTask extends AbstractPrepareObServerTask {

    public PrepareDeleteObServerTask() {
        super("Prepare to delete observer", ObServerStatus.DELETING);
    }
}
