package com.veldevel.ocp.core.model.credential;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Login of a user of an ob tenant.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObJdbcSecret {

    private String clusterName;
    private String tenantName;
    private String username;
    private String password;
}
