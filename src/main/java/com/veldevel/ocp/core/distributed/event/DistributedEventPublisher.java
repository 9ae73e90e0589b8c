package com.veldevel.ocp.core.distributed.event;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

/**
 * Publishes an event to the listeners of every instance. This program runs as one instance, so
 * the event is delivered to the local listeners through Spring's ApplicationEventPublisher.
 */
@Slf4j
@Component
public class DistributedEventPublisher {

    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    public void publishEvent(Object event) {
        log.debug("publish distributed event {}", event);
        applicationEventPublisher.publishEvent(event);
    }
}
