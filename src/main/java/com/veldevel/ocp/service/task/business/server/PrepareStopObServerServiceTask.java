/*
 * Marks the step's server SERVICE_STOPPING in the metadb; rollback recomputes server, zone and
 * cluster statuses.
 */
package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;

public class PrepareStopObServerServiceTask extends AbstractPrepareObServerTask {

    public PrepareStopObServerServiceTask() {
        super("Prepare to stop observer service", ObServerStatus.SERVICE_STOPPING);
    }
}
