package com.veldevel.ocp.obsdk.operator.cluster.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One tenant parameter value of one tenant on one server.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObTenantParameter {

    private Long tenantId;

    private String tenantName;

    private String svrIp;

    private Integer svrPort;

    private String name;

    private String value;
}
