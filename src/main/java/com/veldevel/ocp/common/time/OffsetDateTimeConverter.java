/*
 * Converts Timestamps and epoch seconds or microseconds to OffsetDateTime at the fixed zone's
 * offset for that instant, and converts back to Timestamp or local time; every method returns null
 * for null.
 */
package com.veldevel.ocp.common.time;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

/**
 * Converts between instants in other forms and OffsetDateTime in one zone.
 */
public class OffsetDateTimeConverter {

    private final ZoneId zoneId;

    public OffsetDateTimeConverter(ZoneId zoneId) {
        this.zoneId = zoneId;
    }

    public OffsetDateTime fromTimestamp(Timestamp timestamp) {
        return timestamp == null ? null : OffsetDateTime.ofInstant(timestamp.toInstant(), zoneId);
    }

    public OffsetDateTime fromEpochSecond(Long epochSecond) {
        // In a zone at UTC+8, 0 gives 1970-01-01T08:00+08:00.
        return epochSecond == null ? null : OffsetDateTime.ofInstant(Instant.ofEpochSecond(epochSecond), zoneId);
    }

    public OffsetDateTime fromEpochMicroseconds(Long epochMicros) {
        // Counts microseconds from the epoch: 1_500_000 gives 1970-01-01T00:00:01.5Z, shown at the
        // zone's offset.
        return epochMicros == null ? null
                : OffsetDateTime.ofInstant(Instant.EPOCH.plus(epochMicros, ChronoUnit.MICROS), zoneId);
    }

    public Timestamp toTimestamp(OffsetDateTime dateTime) {
        // Only the instant survives; the offset of the input is dropped.
        return dateTime == null ? null : Timestamp.from(dateTime.toInstant());
    }

    /** The wall-clock time of the instant in this converter's zone. */
    public LocalDateTime toLocal(OffsetDateTime dateTime) {
        return dateTime == null ? null : LocalDateTime.ofInstant(dateTime.toInstant(), zoneId);
    }
}
