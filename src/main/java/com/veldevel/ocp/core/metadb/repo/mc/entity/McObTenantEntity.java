/*
 * A JPA entity for table mc_ob_tenant, holding a tenant's identity, role, mode and log transport
 * mode, service name, primary tenant link and access points. The pair of platform cluster id and
 * tenant id is unique at database level. Access points go through the nested AccessPointsJson
 * converter, which reuses JsonConverters.Json with an ObServerAddr list type.
 */
package com.veldevel.ocp.core.metadb.repo.mc.entity;

import com.fasterxml.jackson.core.type.TypeReference;
import com.veldevel.ocp.core.constant.ob.tenant.ServiceNameStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.metadb.repo.converter.JsonConverters;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;
import com.veldevel.ocp.obsdk.connector.ObServerAddr;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Converter;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Multi-cluster record of a tenant (see McObTenant), one per platform cluster and local tenant id.
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "mc_ob_tenant", uniqueConstraints = @UniqueConstraint(columnNames = {"ocp_cluster_id", "tenant_id"}))
public class McObTenantEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // The table is unique on ocp_cluster_id and tenant_id, so findByOcpClusterIdAndTenantId
    // returns at most one row.
    private Long ocpClusterId;
    private Long tenantId;
    private String tenantName;
    private Long obTenantId;
    private String clusterName;
    @Enumerated(EnumType.STRING)
    private TenantRole role;
    @Enumerated(EnumType.STRING)
    private TenantMode mode;
    @Enumerated(EnumType.STRING)
    private LogTransportMode logTransportMode;
    private String serviceName;
    @Enumerated(EnumType.STRING)
    private ServiceNameStatus serviceNameStatus;
    private Long primaryTenantId;
    private Long primaryTenantOcpClusterId;
    // Written as JSON text; a null list stays null and an empty column reads back as null.
    @Column(columnDefinition = "TEXT")
    @Convert(converter = AccessPointsJson.class)
    private List<ObServerAddr> accessPoints;

    @Converter
    public static class AccessPointsJson extends JsonConverters.Json<List<ObServerAddr>> {
        public AccessPointsJson() {
            super(new TypeReference<>() {});
        }
    }
}
