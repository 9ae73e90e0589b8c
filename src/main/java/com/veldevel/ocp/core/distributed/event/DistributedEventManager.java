package com.veldevel.ocp.core.distributed.event;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The same event bus as DistributedEventPublisher, under the name some callers use.
 */
@Component
public class DistributedEventManager {

    @Autowired
    private DistributedEventPublisher distributedEventPublisher;

    public void publishEvent(Object event) {
        distributedEventPublisher.publishEvent(event);
    }
}
