package com.veldevel.ocp.obops.tenant.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QueryTenantSessionParam {

    private Long tenantId;
    private String dbUser;
    private String dbName;
    /** Client address, or its prefix. */
    private String clientIp;
    private String command;
    private Boolean activeOnly;
    /** Part of the running statement. */
    private String sqlKeyword;
}
