package com.veldevel.ocp.common.time;

import java.time.Instant;
import java.time.OffsetTime;
import java.time.ZoneId;

/**
 * Moves a time of day to the current offset of one zone.
 */
public class OffsetTimeConverter {

    private final ZoneId zoneId;

    public OffsetTimeConverter(ZoneId zoneId) {
        this.zoneId = zoneId;
    }

    /** The same instant of the day, expressed at this zone's current offset. */
    public OffsetTime atZoneSameTime(OffsetTime time) {
        return time == null ? null : time.withOffsetSameInstant(zoneId.getRules().getOffset(Instant.now()));
    }
}
