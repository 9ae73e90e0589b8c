/*
 * Carries the exact cache keys to evict; OcpCacheAspect invalidates them when it receives the
 * event.
 */
package com.veldevel.ocp.core.cache.event;

import com.veldevel.ocp.core.cache.model.CacheKey;

import java.util.List;

import lombok.Value;

@Value
public class CacheCleanEvent {

    List<CacheKey> keys;
}
