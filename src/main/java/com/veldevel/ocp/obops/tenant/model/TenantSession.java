package com.veldevel.ocp.obops.tenant.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A session of a tenant, as listed by the processlist of the ob cluster.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TenantSession {

    private Long id;
    private String dbUser;
    /** Client address "ip:port". */
    private String host;
    private String dbName;
    private String command;
    private Long elapsedSeconds;
    private String status;
    private String sql;
    private String svrIp;
    private Integer sqlPort;
    private Long proxySessId;
    private String traceId;
    private String transId;
}
