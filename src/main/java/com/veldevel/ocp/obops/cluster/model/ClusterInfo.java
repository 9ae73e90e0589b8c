/*
 * Extends Cluster with details gathered for a full cluster view: primary and standby relations,
 * tags, arbitration group, resource stats, partition count and several feature flags. fromCluster
 * seeds it from a plain Cluster, and the extra fields are then filled by setters.
 */
package com.veldevel.ocp.obops.cluster.model;

import com.veldevel.ocp.core.tag.model.Tag;
import com.veldevel.ocp.obops.arbitration.model.ArbitrationServiceGroup;
import com.veldevel.ocp.obops.resource.model.ClusterResourceStats;
import com.veldevel.ocp.obsdk.enums.ObArbitrationStatus;
import java.util.List;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import org.springframework.beans.BeanUtils;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ClusterInfo extends Cluster {

    private List<Cluster> standbyClusters;
    private Cluster primaryCluster;
    private List<Tag> tags;
    private ArbitrationServiceGroup arbitrationServiceGroup;
    private String configUrl;
    private Long partitionCount;
    private String failToQueryFromObReason;
    private String zoneTopo;
    private Boolean deadLockDetectionEnabled;
    private Boolean cgroupEnabled;
    private Integer oversellingFactor;
    private ClusterResourceStats resourceStats;
    private Boolean oraclePrivilegeManagementSupported;
    private ObArbitrationStatus obArbitrationStatus;

    /** A shallow copy: the lists (zones, tenants, ...) are shared with the source cluster. */
    public static ClusterInfo fromCluster(Cluster cluster) {
        // A null source gives null rather than an empty info, so callers must check the result.
        if (cluster == null) {
            return null;
        }
        ClusterInfo info = new ClusterInfo();
        // Spring BeanUtils copies each readable property of the source to the matching writable
        // property of the target; the fields declared only in this class stay null, since Cluster
        // has none of them.
        BeanUtils.copyProperties(cluster, info);
        return info;
    }
}
