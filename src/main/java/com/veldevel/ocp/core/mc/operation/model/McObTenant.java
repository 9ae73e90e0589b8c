/*
 * Carries one mc_ob_tenant row between the tenant managers and their callers. Equality and hash
 * use only ocpClusterId and tenantId, so list contains checks find a tenant whatever its other
 * fields hold. fromEntity builds a record from a local tenant entity.
 */
package com.veldevel.ocp.core.mc.operation.model;

import com.veldevel.ocp.core.constant.ob.tenant.ServiceNameStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;
import com.veldevel.ocp.obsdk.connector.ObServerAddr;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * The multi-cluster record of a tenant (ob 4.x and later), identified by the platform cluster that
 * manages it and its local tenant id; equal records have the same identity.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class McObTenant {

    /**
     * One of the only two fields that equals and hashCode use; changing which fields are included
     * changes how duplicate tenants are recognised.
     */
    @EqualsAndHashCode.Include
    private Long ocpClusterId;
    @EqualsAndHashCode.Include
    private Long tenantId;
    private String tenantName;
    private Long obTenantId;
    private String clusterName;
    private TenantRole role;
    private TenantMode mode;
    private LogTransportMode logTransportMode;
    private String serviceName;
    private ServiceNameStatus serviceNameStatus;
    private Long primaryTenantId;
    private Long primaryTenantOcpClusterId;
    /** The tenant's unit servers with the cluster's sql port. */
    private List<ObServerAddr> accessPoints;

    public boolean hasPrimaryInfo() {
        // The link can be followed only when both ids are set; a row with just one of them counts
        // as having no primary.
        return primaryTenantId != null && primaryTenantOcpClusterId != null;
    }

    public boolean hasValidServiceName() {
        // A name held with any status other than VALID does not count.
        return StringUtils.isNotEmpty(serviceName) && serviceNameStatus == ServiceNameStatus.VALID;
    }

    public static McObTenant fromEntity(ObTenantEntity entity, Long ocpClusterId) {
        ObTenantEntity primary = entity.getPrimaryTenant();
        // The primary's platform cluster id is set to the same ocpClusterId passed in, and both
        // primary fields stay null when the entity has no primary; clusterName is null without an
        // ob cluster, and accessPoints is never set here.
        return McObTenant.builder()
                .ocpClusterId(ocpClusterId)
                .tenantId(entity.getId())
                .tenantName(entity.getName())
                .obTenantId(entity.getObTenantId())
                .clusterName(entity.getObCluster() == null ? null : entity.getObCluster().getName())
                .role(entity.getRole())
                .mode(entity.getMode())
                .logTransportMode(entity.getLogTransportMode())
                .serviceName(entity.getServiceName())
                .serviceNameStatus(entity.getServiceNameStatus())
                .primaryTenantId(primary == null ? null : primary.getId())
                .primaryTenantOcpClusterId(primary == null ? null : ocpClusterId)
                .build();
    }
}
