package com.veldevel.ocp.backup.model;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The time range recoverable sections are looked up in.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QueryTimeScope {

    private OffsetDateTime startTime;
    private OffsetDateTime endTime;

    /** The last seven days up to now. */
    public static QueryTimeScope defaultScope() {
        OffsetDateTime now = OffsetDateTime.now();
        return new QueryTimeScope(now.minusDays(7), now);
    }
}
