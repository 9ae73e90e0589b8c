package com.veldevel.ocp.service.task.business.arbitration;

import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * Drops the arbitration status records of the clusters linked to the services, so that the planned outage
 * of the operation never counts towards an automatic replacement. Services already deleted are skipped.
 */
@Slf4j
public class CleanArbitrationStatusRecordTask extends AbstractArbitrationTask {

    public CleanArbitrationStatusRecordTask() {
        super("Clean arbitration status record", 120);
    }

    @Override
    public Context run(Context context) {
        List<Long> clusterIds = Beans.arbitrationDaoManager().listByIdIn(arbitrationIds(context)).stream()
                .map(ArbitrationServiceEntity::getClusters).filter(clusters -> clusters != null)
                .flatMap(List::stream).map(ObClusterEntity::getId).collect(Collectors.toList());
        if (!clusterIds.isEmpty()) {
            long rows = Beans.obServerArbitrationStatusRepository().deleteByClusterIdIn(clusterIds);
            log.info("removed {} arbitration status records of clusters {}", rows, clusterIds);
        }
        return context;
    }
}
