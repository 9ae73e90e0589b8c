package com.veldevel.ocp.core.metadb.repo.binlog;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The binlog service of a tenant is reached through a proxy cluster.
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "binlog_tenant_link")
public class TenantBinlogLinkEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long tenantId;

    private Long binlogClusterId;

    private Long obproxyClusterId;
}
