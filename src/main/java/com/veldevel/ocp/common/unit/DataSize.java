/*
 * Holds a byte count parsed from a number with an optional binary unit letter, and is compared and
 * equal by bytes alone.
 */
package com.veldevel.ocp.common.unit;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;

/**
 * A size in bytes, parsed from texts such as "100G", "512MB", "2T" or "1024" (binary units).
 */
@EqualsAndHashCode
public final class DataSize implements Comparable<DataSize> {

    /**
     * Accepts a decimal number, one unit letter from UNITS or none, and an optional B or IB. parse
     * upper-cases the text first, so "1.5gib" matches.
     */
    private static final Pattern PATTERN = Pattern.compile("^\\s*(\\d+(?:\\.\\d+)?)\\s*([KMGTP]?)(?:I?B)?\\s*$");
    private static final String UNITS = "KMGTP";

    private final long bytes;

    private DataSize(long bytes) {
        this.bytes = bytes;
    }

    public static DataSize parse(String text) {
        Matcher m = PATTERN.matcher(text == null ? "" : text.toUpperCase(Locale.ROOT));
        if (!m.matches()) {
            throw new IllegalArgumentException("invalid data size: " + text);
        }
        // The letter's place in UNITS plus one is the power of 1024: "G" gives 3, and no letter
        // gives 0.
        int exp = m.group(2).isEmpty() ? 0 : UNITS.indexOf(m.group(2)) + 1;
        // The cast cuts fractions: "1.5G" is 1610612736 bytes, and "0.3K" is 307.
        return new DataSize((long) (Double.parseDouble(m.group(1)) * Math.pow(1024, exp)));
    }

    public long toBytes() {
        return bytes;
    }

    @Override
    public int compareTo(DataSize other) {
        return Long.compare(bytes, other.bytes);
    }

    @Override
    public String toString() {
        return bytes + "B";
    }
}
