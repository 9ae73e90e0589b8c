package com.veldevel.ocp.common.lang.pattern;

import java.util.concurrent.Callable;

import lombok.extern.slf4j.Slf4j;

/**
 * Calls a check until it returns true, at most a number of times; an interrupt ends the wait.
 */
@Slf4j
public final class InterruptibleRetryer {

    private InterruptibleRetryer() {
    }

    /**
     * Up to {@code times} calls, {@code periodSeconds} apart, stopping at the first true. A failed
     * call counts as false. Returns the result of the last call (false when interrupted).
     */
    public static Boolean callWithLastResult(Callable<Boolean> callable, int periodSeconds, int times) {
        Boolean result = false;
        for (int i = 0; i < times; i++) {
            try {
                result = callable.call();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            } catch (Exception e) {
                log.warn("check failed on try {}: {}", i + 1, e.getMessage());
                result = false;
            }
            if (Boolean.TRUE.equals(result)) {
                return true;
            }
            if (i < times - 1) {
                try {
                    Thread.sleep(periodSeconds * 1000L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return result;
    }
}
