package com.veldevel.ocp.monitor.param;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import org.apache.commons.lang3.Validate;

/**
 * A time range split into steps of whole units (hours, days): starts at the unit boundary at or
 * before the given start, with as few units per step as keep the points within the maximum.
 */
@Getter
public class RangeQueryCondition {

    private final OffsetDateTime startTime;
    private final OffsetDateTime endTime;
    private final Long intervalSeconds;

    protected RangeQueryCondition(OffsetDateTime startTime, OffsetDateTime endTime, int maxPoint, ChronoUnit unit) {
        Validate.notNull(startTime, "startTime require not null");
        Validate.notNull(endTime, "endTime require not null");
        Validate.isTrue(startTime.isBefore(endTime), "startTime must be before endTime");
        Validate.isTrue(maxPoint > 0, "maxPoint must be positive");
        this.startTime = startTime.truncatedTo(unit);
        this.endTime = endTime;
        long unitSeconds = unit.getDuration().getSeconds();
        long units = (Duration.between(this.startTime, endTime).getSeconds() + unitSeconds - 1) / unitSeconds;
        this.intervalSeconds = Math.max(1, (units + maxPoint - 1) / maxPoint) * unitSeconds;
    }

    /** The step points from startTime up to endTime. */
    public List<OffsetDateTime> times() {
        List<OffsetDateTime> times = new ArrayList<>();
        for (OffsetDateTime t = startTime; !t.isAfter(endTime); t = t.plusSeconds(intervalSeconds)) {
            times.add(t);
        }
        return times;
    }
}
