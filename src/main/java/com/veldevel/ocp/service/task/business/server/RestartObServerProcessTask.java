package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;

/**
 * Restarts the server's observer from its saved config, so that it runs with the parameters the
 * cluster now holds for it.
 */
public class RestartObServerProcessTask extends AbstractServerTask {

    public RestartObServerProcessTask() {
        super("Restart observer process", 600);
    }

    @Override
    public Context run(Context context) {
        ObServerEntity server = ServerTaskUtils.server(context);
        ServerTaskUtils.stopProcess(server);
        ServerTaskUtils.startProcess(server, context);
        return context;
    }
}
