package com.veldevel.ocp.common.time;

import java.time.ZoneId;

/**
 * Converts instants (exchanged as UTC timestamps) for this host: {@code toLocal} gives its wall-clock time.
 */
public class UtcOffsetDateTimeConverter extends OffsetDateTimeConverter {

    public UtcOffsetDateTimeConverter() {
        super(ZoneId.systemDefault());
    }
}
