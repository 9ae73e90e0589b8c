package com.veldevel.ocp.common.lang.pattern;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Scope helpers: {@code apply} configures a value and returns it, {@code let} maps it.
 */
public final class Standard {

    private Standard() {
    }

    public static <T> T apply(T value, Consumer<T> block) {
        block.accept(value);
        return value;
    }

    public static <T, R> R let(T value, Function<T, R> block) {
        return block.apply(value);
    }
}
