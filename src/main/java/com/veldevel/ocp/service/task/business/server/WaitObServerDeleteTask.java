package com.veldevel.ocp.service.task.business.server;

import java.time.Duration;
import java.util.Optional;

/** Deleted servers leave the cluster once their replicas have moved to other servers. */
public class WaitObServerDeleteTask extends AbstractWaitObServerTask {

    public WaitObServerDeleteTask() {
        super("Wait observer deleted", Duration.ofHours(2), Optional::isEmpty);
    }
}
