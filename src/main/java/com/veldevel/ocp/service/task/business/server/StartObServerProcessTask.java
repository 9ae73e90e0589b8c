package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.task.common.Context;

/**
 * Starts the server's observer from the config it saved at its first start (with the JVM libraries
 * when JAVA_HOME_PATH is given) and waits until the process runs.
 */
public class StartObServerProcessTask extends AbstractServerTask {

    public StartObServerProcessTask() {
        super("Start observer process", 300);
    }

    @Override
    public Context run(Context context) {
        ServerTaskUtils.startProcess(ServerTaskUtils.server(context), context);
        return context;
    }
}
