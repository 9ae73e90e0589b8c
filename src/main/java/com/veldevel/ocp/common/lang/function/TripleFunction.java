package com.veldevel.ocp.common.lang.function;

/**
 * A function of three arguments.
 */
@FunctionalInterface
public interface TripleFunction<A, B, C, R> {

    R apply(A a, B b, C c);
}
