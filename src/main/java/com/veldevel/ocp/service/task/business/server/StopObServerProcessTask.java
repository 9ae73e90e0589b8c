package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.task.common.Context;

/**
 * Stops the server's observer process and waits until it is gone.
 */
public class StopObServerProcessTask extends AbstractServerTask {

    public StopObServerProcessTask() {
        super("Stop observer process", 300);
    }

    @Override
    public Context run(Context context) {
        ServerTaskUtils.stopProcess(ServerTaskUtils.server(context));
        return context;
    }
}
