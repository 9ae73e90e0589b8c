/*
 * Hands its parent 20 minutes and a predicate true only for a present, ACTIVE server.
 */
package com.veldevel.ocp.service.task.business.server;

import java.time.Duration;

public class WaitObServerActiveTask extends AbstractWaitObServerTask {

    public WaitObServerActiveTask() {
        super("Wait observer active", Duration.ofMinutes(20),
                s -> s.isPresent() && "ACTIVE".equals(s.get().getStatus()));
    }
}
