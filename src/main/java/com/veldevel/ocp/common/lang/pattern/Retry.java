package com.veldevel.ocp.common.lang.pattern;

import java.time.Duration;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Polls a supplier until its value passes a test. Exceptions of the supplier are not caught.
 */
public final class Retry {

    private Retry() {
    }

    /** At most {@code maxTimes} calls, one second apart; fails when no value passed. */
    public static <T> T executeUntilWithLimit(Supplier<T> supplier, Predicate<T> until, int maxTimes) {
        return executeUntilWithLimit(supplier, until, 1, maxTimes);
    }

    /** At most {@code maxTimes} calls, {@code intervalSeconds} apart; fails when no value passed. */
    public static <T> T executeUntilWithLimit(Supplier<T> supplier, Predicate<T> until, int intervalSeconds,
            int maxTimes) {
        for (int i = 0; i < maxTimes; i++) {
            T value = supplier.get();
            if (until.test(value)) {
                return value;
            }
            if (i < maxTimes - 1) {
                sleep(intervalSeconds);
            }
        }
        throw new IllegalStateException("condition not met after " + maxTimes + " tries");
    }

    /** Calls every {@code intervalSeconds} until the value passes; fails when the timeout is over. */
    public static <T> T executeUntilWithTimeout(Supplier<T> supplier, Predicate<T> until, int intervalSeconds,
            Duration timeout) {
        return executeUntilWithTimeout(supplier, until, intervalSeconds, timeout,
                () -> new IllegalStateException("condition not met within " + timeout));
    }

    public static <T> T executeUntilWithTimeout(Supplier<T> supplier, Predicate<T> until, int intervalSeconds,
            Duration timeout, Supplier<? extends RuntimeException> onTimeout) {
        long deadline = System.nanoTime() + timeout.toNanos();
        while (true) {
            T value = supplier.get();
            if (until.test(value)) {
                return value;
            }
            if (System.nanoTime() + intervalSeconds * 1_000_000_000L > deadline) {
                throw onTimeout.get();
            }
            sleep(intervalSeconds);
        }
    }

    private static void sleep(int seconds) {
        try {
            Thread.sleep(seconds * 1000L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while waiting", e);
        }
    }
}
