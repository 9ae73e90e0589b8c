/*
 * A cluster's SQL audit config as read back: collect mode, external storage type, id, name and
 * settings, the enabled flag, the user, the tenants to collect and exclude, and the last
 * timestamp. Unlike the input param, tenants appear as full SqlAuditTenantInfo entries and enabled
 * may be null.
 */
package com.veldevel.ocp.obops.sqlaudit.model;

import com.veldevel.ocp.core.constant.ob.cluster.SqlAuditCollectMode;
import com.veldevel.ocp.core.constant.ob.cluster.SqlAuditStorageType;
import java.time.OffsetDateTime;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SqlAuditConfigInfo {

    private Long id;
    private Long clusterId;
    private SqlAuditCollectMode collectMode;
    private SqlAuditStorageType externalStorageType;
    private Long externalStorageId;
    private String externalStorageName;
    private ExternalStorageConfig externalStorageConfig;
    private Boolean enabled;
    private Long userId;
    private List<SqlAuditTenantInfo> collectTenantList;
    private List<SqlAuditTenantInfo> excludeTenantList;
    private OffsetDateTime lastTimestamp;
}
