/*
 * Wraps the given keys in a CacheCleanEvent and publishes it through DistributedEventPublisher. On
 * this side, OcpCacheAspect.onCacheClean handles the event.
 */
package com.veldevel.ocp.core.cache.event;

import com.veldevel.ocp.core.cache.model.CacheKey;
import com.veldevel.ocp.core.distributed.event.DistributedEventPublisher;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Evicts @OcpCache entries on every instance (this one included).
 */
@Component
public class CacheEventPublisher {

    @Autowired
    private DistributedEventPublisher distributedEventPublisher;

    public void cleanCache(CacheKey... keys) {
        // Calling with no keys publishes an event with an empty list.
        distributedEventPublisher.publishEvent(new CacheCleanEvent(Arrays.asList(keys)));
    }
}
