/*
 * A per-tenant record of ids, name and minUserTableScn as a timestamp; consistentId is a primitive
 * long, so it defaults to zero.
 */
package com.veldevel.ocp.obops.common.model;

import java.time.OffsetDateTime;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TenantMinTableScn {

    private Long tenantId;
    private Long obTenantId;
    private String tenantName;
    private long consistentId;
    private OffsetDateTime minUserTableScn;
}
