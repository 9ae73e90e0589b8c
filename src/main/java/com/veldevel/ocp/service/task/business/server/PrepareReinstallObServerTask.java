/*
 * Marks the step's server REINSTALLING in the metadb; rollback recomputes server, zone and cluster
 * statuses.
 */
package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;

public class PrepareReinstallObServerTask extends AbstractPrepareObServerTask {

    public PrepareReinstallObServerTask() {
        super("Prepare to reinstall observer", ObServerStatus.REINSTALLING);
    }
}
