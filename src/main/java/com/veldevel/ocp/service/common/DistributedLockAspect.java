/*
 * Wraps every method annotated with DistributedLock: it builds the lock key from the annotation,
 * waits a bounded time for the lock, runs the method while holding it and releases it afterwards.
 * A call that cannot get the lock is rejected before the method runs.
 */
package com.veldevel.ocp.service.common;

import com.veldevel.ocp.core.common.SpelKeys;
import com.veldevel.ocp.core.distributed.lock.LockManager;
import com.veldevel.ocp.core.exception.ConflictException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import lombok.extern.slf4j.Slf4j;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Takes the lock of a @DistributedLock method before its transaction starts and releases it after
 * the transaction has ended.
 */
@Slf4j
@Aspect
@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 20)
public class DistributedLockAspect {

    @Autowired
    private LockManager lockManager;

    @Value("${ocp.distributed-lock.wait-seconds:30}")
    private int waitSeconds;

    /**
     * Passed to the lock manager with each key; 1800 seconds when the setting is absent.
     */
    @Value("${ocp.distributed-lock.ttl-seconds:1800}")
    private int ttlSeconds;

    @Around("@annotation(distributedLock)")
    public Object around(ProceedingJoinPoint joinPoint, DistributedLock distributedLock) throws Throwable {
        // The name and the evaluated key are joined with no separator, so name "cluster:" and key
        // "12" give "cluster:12".
        String lockKey = distributedLock.name() + SpelKeys.evaluate(joinPoint, distributedLock.key());
        Lock lock = lockManager.obtain(lockKey, ttlSeconds);
        // tryLock returns false once waitSeconds have passed, and the method body never runs.
        if (!lock.tryLock(waitSeconds, TimeUnit.SECONDS)) {
            log.warn("lock {} not obtained within {}s", lockKey, waitSeconds);
            throw new ConflictException(ErrorCodes.COMMON_RESOURCE_BUSY, lockKey);
        }
        // Reached only with the lock held; the finally releases it even when the method throws.
        try {
            return joinPoint.proceed();
        } finally {
            lock.unlock();
        }
    }
}
