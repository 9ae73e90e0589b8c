/*
 * Describes one database user of a tenant, the value UserAccessor.getUser wraps in an Optional.
 */
package com.veldevel.ocp.obsdk.accessor.user.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A database user of a tenant.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObUser {

    private String userName;

    private String host;

    private Boolean locked;

    private String privileges;
}
