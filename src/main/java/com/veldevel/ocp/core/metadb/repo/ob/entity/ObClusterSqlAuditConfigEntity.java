/*
 * Holds the SQL audit settings of a cluster in ob_cluster_sql_audit_config: how statements are
 * collected, the external store they go to and its settings, which tenants are included or
 * excluded, and an on/off flag. Both enums are written by constant name, and both tenant lists sit
 * in TEXT columns so long lists fit.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.core.constant.ob.cluster.SqlAuditCollectMode;
import com.veldevel.ocp.core.constant.ob.cluster.SqlAuditStorageType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "ob_cluster_sql_audit_config")
public class ObClusterSqlAuditConfigEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long clusterId;

    @Enumerated(EnumType.STRING)
    private SqlAuditCollectMode collectMode;

    @Enumerated(EnumType.STRING)
    private SqlAuditStorageType externalStorageType;

    private Long externalStorageId;

    /**
     * "key=value", e.g. "logstore=audit".
     */
    private String externalStorageConfig;

    /**
     * A wrapper Boolean, so a row can hold null as well as true or false.
     */
    private Boolean enabled;

    private Long userId;

    /**
     * Comma separated tenant ids.
     */
    @Column(columnDefinition = "TEXT")
    private String collectTenantList;

    @Column(columnDefinition = "TEXT")
    private String excludeTenantList;
}
