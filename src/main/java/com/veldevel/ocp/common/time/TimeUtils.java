package com.veldevel.ocp.common.time;

import java.time.OffsetDateTime;

/**
 * Time helpers.
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    /** Epoch microseconds as a time in the system zone; null stays null. */
    public static OffsetDateTime ofEpochMicro(Long epochMicros) {
        return DateTimeConverters.localConverter().fromEpochMicroseconds(epochMicros);
    }
}
