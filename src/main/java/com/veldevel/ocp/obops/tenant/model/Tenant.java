/*
 * Collects what is shown about one tenant in three groups: the tenant's own attributes, the
 * cluster it belongs to, and its related primary and standby tenants, tags, running task and
 * status analysis. Lombok generates the accessors, a builder and both constructors. TenantInfo
 * extends this class with detail read from the cluster.
 */
package com.veldevel.ocp.obops.tenant.model;

import com.veldevel.ocp.core.common.OcpClusterView;
import com.veldevel.ocp.core.constant.ob.LoadType;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.cluster.ObLicenseOption;
import com.veldevel.ocp.core.constant.ob.cluster.ObSyncStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.operation.status.model.StatusAnalysis;
import com.veldevel.ocp.core.tag.model.Tag;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;
import com.veldevel.ocp.obsdk.operator.tenant.model.RestoreDataMode;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantArbitrationStatus;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;
import java.time.OffsetDateTime;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A tenant of an ob cluster as shown to users: the metadb row plus its cluster and relations.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Tenant {

    private Long id;
    private String name;
    /**
     * Kept apart from id; Unit and TenantCompaction carry a field of the same name.
     */
    private Long obTenantId;
    private TenantMode mode;
    private OffsetDateTime createTime;
    private String primaryZone;
    /** Zone names joined by ",". */
    private String zoneList;
    private String locality;
    private TenantStatus status;
    private Boolean locked;
    private Boolean readonly;
    private TenantArbitrationStatus arbitrationStatus;
    private TenantRole role;
    private LogTransportMode logTransportMode;
    private String description;
    private LoadType loadType;
    private TenantServiceNameInfo serviceNameInfo;
    private RestoreDataMode restoreDataMode;

    /**
     * The fields from here on describe the cluster holding the tenant, not the tenant itself.
     */
    private Long clusterId;
    private String clusterName;
    private Long obClusterId;
    private ObClusterType clusterType;
    private ObClusterStatus clusterStatus;
    private ObSyncStatus syncStatus;
    private String obVersion;
    private OcpClusterView ocpClusterView;
    /** License options of a standalone cluster. */
    private List<ObLicenseOption> options;

    private BasicTenant basicPrimaryTenant;
    private List<BasicTenant> basicStandbyTenantList;
    private List<Tag> tags;
    private Long operatingTaskInstanceId;
    private StatusAnalysis statusAnalysis;

    /**
     * True only when serviceNameInfo is set and reports a valid name; a null serviceNameInfo gives
     * false instead of an exception. TenantServiceNameInfo.isServiceNameValid in turn needs a
     * non-empty name and the status VALID, so a valid status with an empty name still gives false.
     */
    public boolean hasValidServiceName() {
        return serviceNameInfo != null && serviceNameInfo.isServiceNameValid();
    }
}
