/*
 * Marks every zone in ZONE_NAMES as CREATING in the metadb, then marks the cluster OPERATING.
 * Rollback removes, with their servers, only the zones whose metadb row still reads CREATING. It
 * then restores the cluster status through ZoneTaskUtils.
 */
package com.veldevel.ocp.service.task.business.zone;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObZoneRepository;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.task.business.server.AbstractServerTask;
import com.veldevel.ocp.service.task.business.server.ServerTaskUtils;
import com.veldevel.ocp.service.task.util.Beans;

/**
 * The new zones (ZONE_NAMES) are CREATING and the cluster OPERATING. Rollback drops the zones still
 * CREATING with their servers from the metadb and gives the cluster its status back.
 */
public class PrepareAddObZoneTask extends AbstractServerTask {

    public PrepareAddObZoneTask() {
        super("Prepare to add zone", 60);
    }

    @Override
    public Context run(Context context) {
        ClusterDaoManager dao = Beans.clusterDaoManager();
        Long clusterId = ServerTaskUtils.clusterId(context);
        // With an empty list, only the cluster's status changes.
        context.getList(ContextKey.ZONE_NAMES).forEach(z -> dao.updateZone(clusterId, z, ObZoneStatus.CREATING));
        dao.updateCluster(clusterId, ObClusterStatus.OPERATING);
        return context;
    }

    @Override
    public Context rollback(Context context) {
        Long clusterId = ServerTaskUtils.clusterId(context);
        ObZoneRepository repository = BeanUtils.getBean(ObZoneRepository.class);
        for (String zone : context.getList(ContextKey.ZONE_NAMES)) {
            // A zone with no row, or one whose status has moved on from CREATING, is kept. For
            // example, of zones a and b where only a still reads CREATING, only a and its servers
            // are deleted.
            repository.findByCluster_IdAndName(clusterId, zone).map(ObZoneEntity::getStatus)
                    .filter(ObZoneStatus.CREATING::equals)
                    .ifPresent(s -> Beans.clusterDaoManager().deleteZoneAndServer(clusterId, zone));
        }
        ZoneTaskUtils.restoreCluster(context);
        return context;
    }
}
