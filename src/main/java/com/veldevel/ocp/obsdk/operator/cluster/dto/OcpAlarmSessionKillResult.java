package com.veldevel.ocp.obsdk.operator.cluster.dto;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A session the cluster killed by itself (e.g. for running too long), for alarms.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpAlarmSessionKillResult {

    private Long tenantId;

    private String tenantName;

    private Long sessionId;

    private String user;

    private String svrIp;

    private String reason;

    private OffsetDateTime killTime;
}
