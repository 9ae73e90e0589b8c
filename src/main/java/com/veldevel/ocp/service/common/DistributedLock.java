package com.veldevel.ocp.service.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Holds the lock name + key (key: SpEL over the parameters, with #join(delimiter, collection))
 * for the whole call, around its transaction. A call that cannot get the lock within
 * ocp.distributed-lock.wait-seconds fails with COMMON_RESOURCE_BUSY.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DistributedLock {

    String name();

    String key();
}
