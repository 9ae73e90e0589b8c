/*
 * Guards @Idempotent methods with an in-memory set of keys for the calls now running. Each key
 * combines the current user name, the full method signature and the arguments as JSON. A second
 * identical call made while the first is running gets ConflictException with COMMON_RESOURCE_BUSY.
 * The key is released when the call ends, whether it returns or throws. The set belongs to this
 * bean alone, so duplicates are detected only among calls in the same application instance.
 */
package com.veldevel.ocp.core.common.idempotent;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.exception.ConflictException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.security.AuthenticationFacade;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Rejects an @Idempotent call while an identical one (same user, method and arguments) is still
 * running. Runs outside the locks and the transaction of the call.
 */
@Slf4j
@Aspect
@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 10)
public class IdempotentAspect {

    /**
     * add on this concurrent set returns false when the key is already present, so checking for a
     * key and claiming it happen in a single atomic step.
     */
    private final Set<String> running = ConcurrentHashMap.newKeySet();

    @Autowired
    private AuthenticationFacade authenticationFacade;

    @Around("@annotation(com.veldevel.ocp.core.common.idempotent.Idempotent)")
    public Object around(ProceedingJoinPoint joinPoint) throws Throwable {
        String method = joinPoint.getSignature().toLongString();
        String args = JsonUtils.toJsonString(joinPoint.getArgs());
        // If JSON serialization gives null, the arguments fall back to Arrays.deepToString. For
        // example, user "admin" calling with the arguments (1, "x") produces "admin|<long
        // signature>|[1,\"x\"]".
        String key = authenticationFacade.currentUserName() + "|" + method + "|"
                + (args != null ? args : Arrays.deepToString(joinPoint.getArgs()));
        if (!running.add(key)) {
            log.warn("duplicate request rejected, method={}", method);
            throw new ConflictException(ErrorCodes.COMMON_RESOURCE_BUSY, joinPoint.getSignature().toShortString());
        }
        try {
            return joinPoint.proceed();
        } finally {
            // Releasing the key in finally makes a failed call free the slot, so a retry is
            // accepted.
            running.remove(key);
        }
    }
}
