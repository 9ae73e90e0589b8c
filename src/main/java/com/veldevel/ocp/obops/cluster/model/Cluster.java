/*
 * Plain data holder for one managed cluster: its identity, type and state, version, deployment
 * attributes, topology, sync and redo settings, and linked services such as proxies, log service
 * and arbitration. Lombok @Data generates getters, setters, equals, hashCode and toString over
 * every field, and @NoArgsConstructor lets it be built empty and filled by setters. ClusterInfo
 * extends it and copies it with BeanUtils, so a field added here reaches ClusterInfo.fromCluster
 * only if it has a getter and a setter.
 */
package com.veldevel.ocp.obops.cluster.model;

import com.veldevel.ocp.core.common.OcpClusterView;
import com.veldevel.ocp.core.constant.ob.LoadType;
import com.veldevel.ocp.core.constant.ob.cluster.ClusterMode;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterOrigin;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.cluster.ObSyncStatus;
import com.veldevel.ocp.core.model.ob.RootServer;
import com.veldevel.ocp.core.model.obproxy.ObproxyCluster;
import com.veldevel.ocp.core.operation.status.model.StatusAnalysis;
import com.veldevel.ocp.obops.arbitration.model.ArbitrationServiceInfo;
import com.veldevel.ocp.obops.cluster.param.ObStartupParameters;
import com.veldevel.ocp.obops.common.model.PerformanceStats;
import com.veldevel.ocp.obops.common.model.Zone;
import com.veldevel.ocp.obops.tenant.model.TenantInfo;
import com.veldevel.ocp.obsdk.enums.ProtectionMode;
import com.veldevel.ocp.obsdk.enums.RedoTransportMode;
import com.veldevel.ocp.obsdk.enums.RedoTransportStatus;
import com.veldevel.ocp.obsdk.operator.compaction.model.ObCompactionStatus;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Cluster {

    private Long id;
    private String name;
    private Long obClusterId;
    private ObClusterType type;
    private ObClusterStatus status;
    private ObSyncStatus syncStatus;
    private String obVersion;
    private ClusterMode clusterMode;
    private String architecture;
    private ClusterAttributes attributes;
    private Long vpcId;
    private OffsetDateTime createTime;
    private OffsetDateTime updateTime;
    private String creator;
    private ObCompactionStatus compactionStatus;
    private ObClusterOrigin origin;
    private LoadType loadType;
    private Long credentialId;
    private ObStartupParameters startupParameters;
    private Long logServiceClusterId;

    /**
     * The three collections start as empty lists, so a new cluster gives empty zones, tenants and
     * root servers rather than null; a setter can still replace them with null.
     */
    private List<Zone> zones = new ArrayList<>();
    private List<TenantInfo> tenants = new ArrayList<>();
    private List<RootServer> rootServers = new ArrayList<>();

    /**
     * These counts are fields of their own, not computed from the lists above, so they can differ
     * from the list sizes when only one of the two is filled.
     */
    private Integer serverCount;
    private Integer tenantCount;
    private Integer regionCount;
    /** The lowest full build version among the servers, e.g. "4.2.1.0-100000102023". */
    private String minObBuildVersion;

    private ProtectionMode protectionMode;
    private RedoTransportMode redoTransportMode;
    private RedoTransportStatus redoTransportStatus;
    private Double delayTime;
    private String syncInfo;
    /**
     * A primitive, so it is false until set, while the boxed fields start as null.
     */
    private boolean originalPrimary;

    private OcpClusterView ocpCluster;
    private Long operatingTaskInstanceId;
    private StatusAnalysis statusAnalysis;
    private PerformanceStats performanceStats;
    /**
     * Unlike zones and tenants, this list has no initial value and stays null until set.
     */
    private List<ObproxyCluster> obproxyClusters;
    private ObLicenseInfo obLicenseInfo;
    private JvmEnvConfigInfo jvmEnvConfig;
    private ObjectStorageRef objectStorageRef;
    private LogserviceRef logserviceRef;
    private ArbitrationServiceInfo arbitrationServiceInfo;
}
