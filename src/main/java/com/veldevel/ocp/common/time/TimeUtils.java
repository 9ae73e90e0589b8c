package com.veldevel.ocp.common.time;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

/**
 * Time helpers.
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    /** Epoch microseconds as a time in the system zone; null stays null. */
    public static OffsetDateTime ofEpochMicro(Long epochMicros) {
        if (epochMicros == null) {
            return null;
        }
        return OffsetDateTime.ofInstant(Instant.EPOCH.plus(epochMicros, ChronoUnit.MICROS), ZoneId.systemDefault());
    }
}
