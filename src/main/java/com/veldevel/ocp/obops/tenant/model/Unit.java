package com.veldevel.ocp.obops.tenant.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A unit of a tenant on an observer.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Unit {

    private Long id;
    private Long obTenantId;
    private String tenantName;
    private Long resourcePoolId;
    private String zoneName;
    private String serverIp;
    /** Rpc port of the observer. */
    private Integer serverPort;
    private String status;

    /** The observer as "ip:port", the form the arbitration status records use. */
    public String getAddress() {
        return serverIp + ":" + serverPort;
    }
}
