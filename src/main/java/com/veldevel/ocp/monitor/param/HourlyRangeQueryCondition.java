/*
 * Hourly form of RangeQueryCondition: the start is truncated to the hour, and the step is a whole
 * number of hours.
 */
package com.veldevel.ocp.monitor.param;

import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;

/**
 * A range in steps of whole hours.
 */
public class HourlyRangeQueryCondition extends RangeQueryCondition {

    private HourlyRangeQueryCondition(OffsetDateTime startTime, OffsetDateTime endTime, int maxPoint) {
        super(startTime, endTime, maxPoint, ChronoUnit.HOURS);
    }

    /**
     * The only way to build one; the parent rejects null times, a start not before the end, and a
     * maxPoint below 1.
     */
    public static HourlyRangeQueryCondition init(OffsetDateTime startTime, OffsetDateTime endTime, int maxPoint) {
        return new HourlyRangeQueryCondition(startTime, endTime, maxPoint);
    }
}
