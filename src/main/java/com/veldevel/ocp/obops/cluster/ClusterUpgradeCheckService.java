/*
 * Declares upgrade pre-checks on a cluster entity: three void checks, one against a destination
 * version, and a boolean adaptive compaction query.
 */
package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;

public interface ClusterUpgradeCheckService {

    void checkStandbyTenantCrossVersion(ObClusterEntity cluster, String destVersion);

    void checkTabletNotInCompaction(ObClusterEntity cluster);

    void checkTenantCompatibility(ObClusterEntity clusterEntity);

    boolean isAdaptiveCompactionEnabled(ObClusterEntity cluster);
}
