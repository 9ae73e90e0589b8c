/*
 * Carries one session row of a tenant as a Lombok data class: the client identity, the current
 * command and state, and the server, proxy session, trace and transaction it belongs to.
 */
package com.veldevel.ocp.obsdk.operator.session.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A session of a tenant.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObSession {

    private Long id;

    private String user;

    private String tenant;

    private String host;

    private String db;

    private String command;

    /** seconds in the current state */
    private Long time;

    private String state;

    /** the running statement */
    private String info;

    private String svrIp;

    private Integer sqlPort;

    private Long proxySessId;

    private String traceId;

    private String transId;
}
