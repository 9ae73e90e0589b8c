/*
 * A tenant named in a SQL audit config: its id, its name and its OB tenant id.
 */
package com.veldevel.ocp.obops.sqlaudit.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SqlAuditTenantInfo {

    private Long id;
    private String tenantName;
    private Long obTenantId;
}
