/*
 * Target and password of an ob tenant login to store.
 */
package com.veldevel.ocp.service.credential.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A login of a user of an ob tenant.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObJdbcCredentialProperty {

    /**
     * Used only to find the tenant when validating without tenantId.
     */
    private Long clusterId;
    private String clusterName;
    private Long tenantId;
    private String tenantName;
    private String username;
    /**
     * Left out of the Lombok toString.
     */
    @ToString.Exclude
    private String password;
}
