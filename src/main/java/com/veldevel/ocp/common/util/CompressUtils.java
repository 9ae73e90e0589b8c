/*
 * Decompresses Snappy data, rethrowing Snappy's checked IOException as UncheckedIOException so
 * callers need no throws clause.
 */
package com.veldevel.ocp.common.util;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.xerial.snappy.Snappy;

/**
 * Compression helpers.
 */
public final class CompressUtils {

    private CompressUtils() {
    }

    public static byte[] snappyUncompress(byte[] compressed) {
        try {
            return Snappy.uncompress(compressed);
        } catch (IOException e) {
            throw new UncheckedIOException("snappy uncompress failed", e);
        }
    }
}
