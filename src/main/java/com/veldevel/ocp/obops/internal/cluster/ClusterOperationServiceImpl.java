package com.veldevel.ocp.obops.internal.cluster;

import com.veldevel.ocp.core.common.CommonCheckResult;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.internal.cluster.helper.ObClusterOperationChecker;

import jakarta.annotation.Resource;

import java.util.Collections;

import org.springframework.stereotype.Service;

/**
 * Cluster-side rules that other modules (arbitration) check before they act.
 */
@Service
public class ClusterOperationServiceImpl {

    @Resource
    private ObClusterOperationChecker obClusterOperationChecker;

    /**
     * The arbitration version rule of the cluster pre-checks, for a cluster at clusterFullVersion and an
     * arbitration service at arbFullVersion; throws ARBITRATION_OB_VERSION_NOT_MATCHED when they don't match.
     */
    public void checkObArbitrationVersionMatched(ObClusterEntity cluster, String clusterFullVersion,
            String arbFullVersion) {
        ObClusterEntity probe = new ObClusterEntity();
        probe.setId(cluster.getId());
        probe.setName(cluster.getName());
        probe.setObClusterId(cluster.getObClusterId());
        probe.setObVersion(clusterFullVersion);
        ArbitrationServiceEntity arbitration = new ArbitrationServiceEntity();
        arbitration.setVersion(arbFullVersion);
        CommonCheckResult result = CommonCheckResult.builder().build();
        obClusterOperationChecker.checkObArbitrationVersionMatched(Collections.singletonList(probe), arbitration,
                result);
        ExceptionUtils.require(result.isValid(), ErrorCodes.ARBITRATION_OB_VERSION_NOT_MATCHED,
                cluster.getName() + "(" + clusterFullVersion + ") / " + arbFullVersion);
    }
}
