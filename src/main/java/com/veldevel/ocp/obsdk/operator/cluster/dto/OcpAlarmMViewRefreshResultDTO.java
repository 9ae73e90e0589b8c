/*
 * Carries one failed materialized view refresh for alarms: which view, by tenant, owner and name,
 * and the run that failed.
 */
package com.veldevel.ocp.obsdk.operator.cluster.dto;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The last refresh of a materialized view that failed, for alarms.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpAlarmMViewRefreshResultDTO {

    private Long tenantId;

    private String tenantName;

    private String mviewOwner;

    private String mviewName;

    /**
     * Identifies the refresh run; startTime and endTime bound it.
     */
    private Long refreshId;

    private String refreshMethod;

    private OffsetDateTime startTime;

    private OffsetDateTime endTime;

    /**
     * The error code and message the failed refresh reported.
     */
    private Long errorCode;

    private String errorMessage;
}
