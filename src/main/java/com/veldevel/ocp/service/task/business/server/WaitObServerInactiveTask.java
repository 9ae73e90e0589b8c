package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.obsdk.exception.ConnectorInitFailedException;

import java.time.Duration;

/**
 * The cluster sees a server INACTIVE once its lease ran out after the process stopped; a cluster that
 * refuses connections has no observer running, so every server is.
 */
public class WaitObServerInactiveTask extends AbstractWaitObServerTask {

    public WaitObServerInactiveTask() {
        super("Wait observer inactive", Duration.ofMinutes(10),
                s -> s.isEmpty() || "INACTIVE".equals(s.get().getStatus()));
    }

    @Override
    public Context run(Context context) {
        try {
            return super.run(context);
        } catch (ConnectorInitFailedException e) {
            return context;
        }
    }
}
