package com.veldevel.ocp.obsdk.util.model;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Value;

/**
 * A duration parameter value as the ob server writes it: a number with a unit, e.g. "3h", "30m",
 * "10s", "1d", "500ms" or "100us". A bare number means seconds.
 */
@Value
public class ObConfigDuration {

    private static final Pattern PATTERN = Pattern.compile("^\\s*(\\d+)\\s*(us|ms|s|m|h|d)?\\s*$", Pattern.CASE_INSENSITIVE);

    Duration duration;

    public static ObConfigDuration ofHours(Integer hours) {
        return new ObConfigDuration(Duration.ofHours(hours));
    }

    public static ObConfigDuration parse(String value) {
        Matcher m = value == null ? null : PATTERN.matcher(value);
        if (m == null || !m.matches()) {
            throw new IllegalArgumentException("invalid duration: " + value);
        }
        long n = Long.parseLong(m.group(1));
        String unit = m.group(2) == null ? "s" : m.group(2).toLowerCase();
        Duration d = switch (unit) {
            case "us" -> Duration.ofNanos(n * 1000);
            case "ms" -> Duration.ofMillis(n);
            case "m" -> Duration.ofMinutes(n);
            case "h" -> Duration.ofHours(n);
            case "d" -> Duration.ofDays(n);
            default -> Duration.ofSeconds(n);
        };
        return new ObConfigDuration(d);
    }

    /** The value in whole hours with the hour unit, e.g. "3h". */
    public String toHour() {
        return toHourValue() + "h";
    }

    public Integer toHourValue() {
        return (int) duration.toHours();
    }
}
