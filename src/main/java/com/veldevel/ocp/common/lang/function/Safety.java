package com.veldevel.ocp.common.lang.function;

import java.util.Optional;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

/**
 * Runs work whose failure must not stop the caller: the failure is logged and swallowed.
 */
@Slf4j
public final class Safety {

    private Safety() {
    }

    /** The supplier's value, or empty when it is null or the supplier failed. */
    public static <T> Optional<T> safeExecute(Supplier<T> supplier) {
        try {
            return Optional.ofNullable(supplier.get());
        } catch (Exception e) {
            log.warn("safe execute failed: {}", e.getMessage(), e);
            return Optional.empty();
        }
    }

    public static void safeExecute(Runnable runnable) {
        try {
            runnable.run();
        } catch (Exception e) {
            log.warn("safe execute failed: {}", e.getMessage(), e);
        }
    }
}
