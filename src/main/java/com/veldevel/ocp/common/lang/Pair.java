/*
 * Holds two values set at construction; Lombok adds getters, toString, and equals and hashCode
 * over both.
 */
package com.veldevel.ocp.common.lang;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * An immutable pair of values.
 */
@Getter
@ToString
@EqualsAndHashCode
@AllArgsConstructor
public class Pair<L, R> {

    private final L left;
    private final R right;

    public static <L, R> Pair<L, R> of(L left, R right) {
        return new Pair<>(left, right);
    }
}
