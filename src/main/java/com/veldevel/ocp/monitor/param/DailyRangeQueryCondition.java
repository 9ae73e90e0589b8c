package com.veldevel.ocp.monitor.param;

import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;

/**
 * A range in steps of whole days (in the offset of the start time).
 */
public class DailyRangeQueryCondition extends RangeQueryCondition {

    private DailyRangeQueryCondition(OffsetDateTime startTime, OffsetDateTime endTime, int maxPoint) {
        super(startTime, endTime, maxPoint, ChronoUnit.DAYS);
    }

    public static DailyRangeQueryCondition init(OffsetDateTime startTime, OffsetDateTime endTime, int maxPoint) {
        return new DailyRangeQueryCondition(startTime, endTime, maxPoint);
    }
}
