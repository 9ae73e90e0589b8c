package com.veldevel.ocp.obsdk.operator.resource.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A unit: a tenant's resources on one server.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObUnit {

    private Long unitId;

    private Long unitGroupId;

    private Long resourcePoolId;

    private String resourcePoolName;

    /** null for a unit of no tenant */
    private Long tenantId;

    private String tenantName;

    private String zone;

    private String svrIp;

    private Integer svrPort;

    private String unitConfigName;

    /** ACTIVE or DELETING */
    private String status;

    private String migrateFromSvrIp;

    private Integer migrateFromSvrPort;
}
