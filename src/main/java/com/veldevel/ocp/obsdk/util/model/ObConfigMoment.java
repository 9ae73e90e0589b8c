/*
 * Parses and formats a daily time-of-day parameter: parse accepts "disable" in any case, or a one-
 * or two-digit hour and minute, and the resulting immutable Lombok value prints back in normalized
 * or zone-offset form. A disabled moment keeps hour and minute at 0.
 */
package com.veldevel.ocp.obsdk.util.model;

import java.time.Instant;
import java.time.OffsetTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Value;

/**
 * A time-of-day parameter value such as major_freeze_duty_time: "HH:mm", or "disable".
 */
@Value
public class ObConfigMoment {

    public static final String DISABLE = "disable";

    private static final Pattern PATTERN = Pattern.compile("^\\s*(\\d{1,2}):(\\d{1,2})\\s*$");

    boolean disable;

    int hour;

    int minute;

    public static ObConfigMoment parse(String value) {
        if (value != null && DISABLE.equalsIgnoreCase(value.trim())) {
            return new ObConfigMoment(true, 0, 0);
        }
        // Null input skips the matcher, so it fails with the same exception as unreadable text.
        Matcher m = value == null ? null : PATTERN.matcher(value);
        if (m == null || !m.matches()) {
            throw new IllegalArgumentException("invalid moment: " + value);
        }
        int hour = Integer.parseInt(m.group(1));
        int minute = Integer.parseInt(m.group(2));
        // The pattern bounds only the digit count, so "24:00" or "7:75" passes it and is rejected
        // here.
        if (hour > 23 || minute > 59) {
            throw new IllegalArgumentException("invalid moment: " + value);
        }
        return new ObConfigMoment(false, hour, minute);
    }

    /** The normalized value, "HH:mm" or "disable". */
    public String toValue() {
        // For example "7:5" parses to hour 7 and minute 5 and prints "07:05".
        return disable ? DISABLE : String.format("%02d:%02d", hour, minute);
    }

    /** The moment as a time with the offset of the given zone now, e.g. "02:00+08:00". */
    public String toOffsetValue(ZoneId zoneId) {
        if (disable) {
            return DISABLE;
        }
        // The offset is read for the current instant, so a zone with daylight saving gives a
        // different offset by season, and UTC prints as "02:00Z".
        ZoneOffset offset = zoneId.getRules().getOffset(Instant.now());
        return OffsetTime.of(hour, minute, 0, 0, offset).toString();
    }
}
