/*
 * Creates the server's directories on its host through the host operation service, passing the
 * cluster name, version, the server's path set and the run user. Rollback asks the same service to
 * clean those directories. Both take the paths from ServerTaskUtils.obPath for the same server and
 * context, so rollback targets what run created.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.service.task.business.server.AbstractServerTask;
import com.veldevel.ocp.service.task.business.server.ServerTaskUtils;

/**
 * Makes the server's run, log and data directories on its host, owned by the run user. Rollback
 * removes them again.
 */
public class MkdirForObTask extends AbstractServerTask {

    public MkdirForObTask() {
        super("Make directories for ob", 300);
    }

    @Override
    public Context run(Context context) {
        ObServerEntity server = ServerTaskUtils.server(context);
        ObClusterEntity cluster = ClusterTaskUtils.cluster(context);
        // The version is passed along with the paths, so what gets prepared can depend on it.
        ClusterTaskUtils.hostOperation().obInstallPrepareDirectories(server.getHostId(),
                ClusterTaskUtils.clusterName(context, cluster), ClusterTaskUtils.obVersion(context, cluster),
                ServerTaskUtils.obPath(server, context), ClusterTaskUtils.runUser(context, server));
        return context;
    }

    @Override
    public Context rollback(Context context) {
        ObServerEntity server = ServerTaskUtils.server(context);
        // Removing the directories needs neither the run user nor the version, only the cluster
        // name and paths.
        ClusterTaskUtils.hostOperation().obInstallCleanDirectories(server.getHostId(),
                ClusterTaskUtils.clusterName(context, ClusterTaskUtils.cluster(context)),
                ServerTaskUtils.obPath(server, context));
        return context;
    }
}
