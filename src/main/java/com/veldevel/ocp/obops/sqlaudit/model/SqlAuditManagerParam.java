/*
 * Input for creating or updating a cluster's SQL audit config, with the tenants to collect or
 * exclude given only as ids. enabled is a primitive boolean, so when it is not set it is false,
 * not null.
 */
package com.veldevel.ocp.obops.sqlaudit.model;

import com.veldevel.ocp.core.constant.ob.cluster.SqlAuditCollectMode;
import com.veldevel.ocp.core.constant.ob.cluster.SqlAuditStorageType;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SqlAuditManagerParam {

    private Long clusterId;
    private SqlAuditCollectMode collectMode;
    private SqlAuditStorageType externalStorageType;
    private Long externalStorageId;
    private ExternalStorageConfig externalStorageConfig;
    private boolean enabled;
    private Long userId;
    private List<Long> collectTenantList;
    private List<Long> excludeTenantList;
}
