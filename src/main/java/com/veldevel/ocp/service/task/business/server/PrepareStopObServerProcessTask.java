/*
 * Marks the step's server PROCESS_STOPPING in the metadb; rollback recomputes server, zone and
 * cluster statuses.
 */
package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;

public class PrepareStopObServerProcessTask extends AbstractPrepareObServerTask {

    public PrepareStopObServerProcessTask() {
        super("Prepare to stop observer process", ObServerStatus.PROCESS_STOPPING);
    }
}
