/*
 * Marks each server of SERVER_IDS as CREATING, and each zone of ZONE_NAMES and the cluster as
 * OPERATING, all through ClusterDaoManager. Rollback deletes the metadb rows of listed servers
 * that are still CREATING and keeps any whose status has moved on. ZoneTaskUtils then recomputes
 * each listed zone's status and the cluster's.
 */
package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObServerRepository;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.task.business.zone.ZoneTaskUtils;
import com.veldevel.ocp.service.task.util.Beans;

/**
 * The new servers (SERVER_IDS) are CREATING, their zones (ZONE_NAMES) and the cluster OPERATING.
 * Rollback drops the rows of the servers still CREATING and gives the zones and the cluster their
 * statuses back.
 */
public class PrepareAddObServerTask extends AbstractServerTask {

    public PrepareAddObServerTask() {
        super("Prepare to add observer", 60);
    }

    @Override
    public Context run(Context context) {
        ClusterDaoManager dao = Beans.clusterDaoManager();
        Long clusterId = ServerTaskUtils.clusterId(context);
        ServerTaskUtils.servers(context).forEach(s -> dao.updateServer(s.getId(), ObServerStatus.CREATING));
        // Zones are keyed by cluster id and name, so a zone with the same name in another cluster
        // is untouched.
        context.getList(ContextKey.ZONE_NAMES).forEach(z -> dao.updateZone(clusterId, z, ObZoneStatus.OPERATING));
        dao.updateCluster(clusterId, ObClusterStatus.OPERATING);
        return context;
    }

    @Override
    public Context rollback(Context context) {
        ObServerRepository repository = BeanUtils.getBean(ObServerRepository.class);
        // findById yields empty for an id whose row is gone, so that id is skipped. Ids are
        // trimmed before parsing, e.g. " 12" becomes 12.
        for (String id : context.getList(ContextKey.SERVER_IDS)) {
            repository.findById(Long.valueOf(id.trim())).filter(s -> s.getStatus() == ObServerStatus.CREATING)
                    .map(ObServerEntity::getId).ifPresent(repository::deleteById);
        }
        context.getList(ContextKey.ZONE_NAMES).forEach(z -> ZoneTaskUtils.restoreZone(context, z));
        ZoneTaskUtils.restoreCluster(context);
        return context;
    }
}
