/*
 * Around advice for methods marked @OcpCache. It builds a CacheKey from the annotation's namespace
 * and its SpEL identifier, evaluated against the call's arguments. It returns the cached value
 * when one is present; otherwise it runs the method and stores a non-null result. A single
 * Caffeine cache holds entries for every annotated method. Two event listeners evict from it: one
 * removes the exact keys of a CacheCleanEvent, the other removes every key whose identifier starts
 * with a given cluster name and a colon.
 */
package com.veldevel.ocp.core.cache;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.veldevel.ocp.core.cache.annotation.OcpCache;
import com.veldevel.ocp.core.cache.event.CacheCleanEvent;
import com.veldevel.ocp.core.cache.model.CacheKey;
import com.veldevel.ocp.core.common.SpelKeys;
import com.veldevel.ocp.core.configurl.event.RefreshClusterCacheEvent;

import java.time.Duration;

import lombok.extern.slf4j.Slf4j;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Holds the results of @OcpCache methods. Null results are not cached.
 */
@Slf4j
@Aspect
@Component
public class OcpCacheAspect {

    /**
     * Entries expire a fixed time after they are written, and the size bound evicts entries beyond
     * maxSize. The defaults are 60 seconds and 10000 entries.
     */
    private final Cache<CacheKey, Object> cache;

    public OcpCacheAspect(@Value("${ocp.cache.expire-seconds:60}") long expireSeconds,
            @Value("${ocp.cache.max-size:10000}") long maxSize) {
        this.cache = Caffeine.newBuilder().expireAfterWrite(Duration.ofSeconds(expireSeconds)).maximumSize(maxSize)
                .build();
    }

    @Around("@annotation(ocpCache)")
    public Object around(ProceedingJoinPoint joinPoint, OcpCache ocpCache) throws Throwable {
        CacheKey key = new CacheKey(ocpCache.namespace(), SpelKeys.evaluate(joinPoint, ocpCache.identifier()));
        // Lookup and store are separate steps, so two calls that miss the same key at the same
        // moment both run the method, and each stores its result.
        Object value = cache.getIfPresent(key);
        if (value != null) {
            return value;
        }
        value = joinPoint.proceed();
        // Null results are never stored, so a method that returns null runs again on every call.
        if (value != null) {
            cache.put(key, value);
        }
        return value;
    }

    @EventListener
    public void onCacheClean(CacheCleanEvent event) {
        log.debug("clean cache {}", event.getKeys());
        // Keys match by CacheKey equality, which covers both namespace and identifier.
        cache.invalidateAll(event.getKeys());
    }

    /**
     * Drops the entries of the named clusters (identifiers "name:obClusterId").
     */
    @EventListener
    public void onRefreshCluster(RefreshClusterCacheEvent event) {
        // This is a prefix match on the identifier only, across all namespaces. Cluster "c1"
        // removes "c1:5" but not "c10:5", and not an identifier without the colon.
        cache.asMap().keySet().removeIf(key -> event.getClusterNames().stream()
                .anyMatch(name -> key.getIdentifier().startsWith(name + ":")));
    }
}
