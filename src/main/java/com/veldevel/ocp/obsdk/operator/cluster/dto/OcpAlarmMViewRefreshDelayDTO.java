/*
 * Carries one lagging materialized view for alarms, identified by tenant, owner and name.
 */
package com.veldevel.ocp.obsdk.operator.cluster.dto;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A materialized view whose data lags behind, for alarms.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpAlarmMViewRefreshDelayDTO {

    private Long tenantId;

    private String tenantName;

    private String mviewOwner;

    private String mviewName;

    private OffsetDateTime lastRefreshDate;

    /**
     * How far the view lags, in seconds, read alongside lastRefreshDate.
     */
    private Long delaySeconds;
}
