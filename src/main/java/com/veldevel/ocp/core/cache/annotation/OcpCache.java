package com.veldevel.ocp.core.cache.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Caches the method result under namespace + identifier (a SpEL expression over the parameters),
 * for ocp.cache.expire-seconds; CacheEventPublisher.cleanCache evicts an entry early.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OcpCache {

    String namespace();

    String identifier();
}
