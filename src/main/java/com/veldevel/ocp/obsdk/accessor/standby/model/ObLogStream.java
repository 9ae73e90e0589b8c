/*
 * Describes one log stream of a tenant, as the standby accessor's current and history lists return
 * it.
 */
package com.veldevel.ocp.obsdk.accessor.standby.model;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A log stream of a tenant.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObLogStream {

    private Long lsId;

    private String status;

    private OffsetDateTime createTime;
}
