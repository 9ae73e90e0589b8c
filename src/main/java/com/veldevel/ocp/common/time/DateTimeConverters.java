package com.veldevel.ocp.common.time;

import java.time.ZoneId;

/**
 * Shared converters.
 */
public final class DateTimeConverters {

    private DateTimeConverters() {
    }

    /** A converter to the zone of this host. */
    public static OffsetDateTimeConverter localConverter() {
        return new OffsetDateTimeConverter(ZoneId.systemDefault());
    }
}
