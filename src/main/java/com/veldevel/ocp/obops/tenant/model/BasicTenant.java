/*
 * Flat tenant view built by four static factories, each copying what its source holds: a metadb
 * entity, a TenantInfo, a tenant overview with its cluster overview, or an mc tenant record.
 * Fields a source lacks stay null, so consumers must expect nulls that depend on which factory
 * ran. Fields from a joined cluster override the tenant's own clusterId.
 */
package com.veldevel.ocp.obops.tenant.model;

import com.veldevel.ocp.core.common.OcpClusterView;
import com.veldevel.ocp.core.constant.ob.tenant.ServiceNameStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.mc.operation.model.McObTenant;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverview;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantOverview;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;
import java.time.OffsetDateTime;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Short form of a tenant, used for the primary and standbys of a tenant.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BasicTenant {

    /**
     * Metadb id of the tenant (the entity's getId), distinct from obTenantId.
     */
    private Long tenantId;
    private Long obTenantId;
    private String tenantName;
    /**
     * Taken from the tenant record, then replaced by the joined cluster's id whenever a cluster is
     * present.
     */
    private Long clusterId;
    private Long obClusterId;
    private String clusterName;
    private TenantRole role;
    private TenantStatus status;
    private LogTransportMode logTransportMode;
    private String serviceName;
    private ServiceNameStatus serviceNameStatus;
    private OffsetDateTime createTime;
    private String locality;
    /** Version of the cluster as kept in the metadb. */
    private String obShortVersion;
    /** Full version (with build) of the cluster's servers. */
    private String obVersion;
    /** The platform instance owning the tenant in multi-cluster mode. */
    private Long ocpClusterId;
    /**
     * Only fromTenantInfo and the two-argument fromMcTenant set this; fromMcTenant sets
     * ocpClusterId instead.
     */
    private OcpClusterView ocpCluster;

    /**
     * obVersion, ocpClusterId and ocpCluster always stay null here; obClusterId, clusterName and
     * obShortVersion also stay null when getObCluster returns null.
     */
    public static BasicTenant fromTenant(ObTenantEntity e) {
        BasicTenant t = BasicTenant.builder().tenantId(e.getId()).obTenantId(e.getObTenantId()).tenantName(e.getName())
                .clusterId(e.getClusterId()).role(e.getRole()).status(e.getStatus())
                .logTransportMode(e.getLogTransportMode()).serviceName(e.getServiceName())
                .serviceNameStatus(e.getServiceNameStatus()).createTime(e.getCreateTime()).locality(e.getLocality())
                .build();
        ObClusterEntity cluster = e.getObCluster();
        if (cluster != null) {
            // Overwrites the clusterId copied from the entity so the view matches the joined
            // cluster.
            t.setClusterId(cluster.getId());
            t.setObClusterId(cluster.getObClusterId());
            t.setClusterName(cluster.getName());
            // The metadb cluster's version goes to obShortVersion, never to obVersion.
            t.setObShortVersion(cluster.getObVersion());
        }
        return t;
    }

    public static BasicTenant fromTenantInfo(TenantInfo info) {
        // Service name and its status live in a nested object; when it is null both fields stay
        // null.
        TenantServiceNameInfo serviceNameInfo = info.getServiceNameInfo();
        return BasicTenant.builder().tenantId(info.getId()).obTenantId(info.getObTenantId()).tenantName(info.getName())
                .clusterId(info.getClusterId()).obClusterId(info.getObClusterId()).clusterName(info.getClusterName())
                .role(info.getRole()).status(info.getStatus()).logTransportMode(info.getLogTransportMode())
                .serviceName(serviceNameInfo == null ? null : serviceNameInfo.getServiceName())
                .serviceNameStatus(serviceNameInfo == null ? null : serviceNameInfo.getServiceNameStatus())
                .createTime(info.getCreateTime()).locality(info.getLocality()).obShortVersion(info.getObVersion())
                .obVersion(info.getObVersion()).ocpCluster(info.getOcpClusterView())
                .build();
    }

    /**
     * Same shape as fromTenant, but the cluster comes as a separate argument and may be null;
     * obVersion and the ocp fields stay null.
     */
    public static BasicTenant fromTenantOverview(ObTenantOverview tenant, ObClusterOverview cluster) {
        BasicTenant t = BasicTenant.builder().tenantId(tenant.getId()).obTenantId(tenant.getObTenantId())
                .tenantName(tenant.getName()).clusterId(tenant.getClusterId()).role(tenant.getRole())
                .status(tenant.getStatus()).logTransportMode(tenant.getLogTransportMode())
                .serviceName(tenant.getServiceName()).serviceNameStatus(tenant.getServiceNameStatus())
                .locality(tenant.getLocality()).createTime(tenant.getCreateTime())
                .build();
        if (cluster != null) {
            t.setClusterId(cluster.getId());
            t.setObClusterId(cluster.getObClusterId());
            t.setClusterName(cluster.getName());
            t.setObShortVersion(cluster.getObVersion());
        }
        return t;
    }

    /**
     * Carries no clusterId, obClusterId, status, createTime, locality or versions; the owning
     * instance is known only by ocpClusterId.
     */
    public static BasicTenant fromMcTenant(McObTenant tenant) {
        return BasicTenant.builder().tenantId(tenant.getTenantId()).obTenantId(tenant.getObTenantId())
                .tenantName(tenant.getTenantName()).clusterName(tenant.getClusterName()).role(tenant.getRole())
                .logTransportMode(tenant.getLogTransportMode()).serviceName(tenant.getServiceName())
                .serviceNameStatus(tenant.getServiceNameStatus()).ocpClusterId(tenant.getOcpClusterId())
                .build();
    }

    /** The mc record with the platform instance that manages it. */
    public static BasicTenant fromMcTenant(McObTenant tenant, OcpClusterView ocpCluster) {
        // Reuses the one-argument factory, then adds the instance view; ocpClusterId still comes
        // from the tenant record.
        BasicTenant t = fromMcTenant(tenant);
        t.setOcpCluster(ocpCluster);
        return t;
    }
}
