package com.veldevel.ocp.service.task.business.server;

import java.time.Duration;

/** The cluster sees a server INACTIVE once its lease ran out after the process stopped. */
public class WaitObServerInactiveTask extends AbstractWaitObServerTask {

    public WaitObServerInactiveTask() {
        super("Wait observer inactive", Duration.ofMinutes(10),
                s -> s.isEmpty() || "INACTIVE".equals(s.get().getStatus()));
    }
}
