package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.executor.model.ob.ObPath;
import com.veldevel.ocp.service.task.business.server.AbstractServerTask;
import com.veldevel.ocp.service.task.business.server.ServerTaskUtils;

/**
 * Before anything is installed on the server's host: no other server uses its paths, the data
 * directories are empty and the disks have room for the data files the startup options ask for.
 */
public class InstallPreCheckTask extends AbstractServerTask {

    public InstallPreCheckTask() {
        super("Install pre-check", 300);
    }

    @Override
    public Context run(Context context) {
        ObServerEntity server = ServerTaskUtils.server(context);
        ObClusterEntity cluster = ClusterTaskUtils.cluster(context);
        ObPath obPath = ServerTaskUtils.obPath(server, context);
        ClusterTaskUtils.hostOperation().obInstallPreCheck(server.getHostId(),
                ClusterTaskUtils.clusterName(context, cluster), ClusterTaskUtils.obVersion(context, cluster), obPath);
        ClusterTaskUtils.hostOperation().checkObPathUsage(server.getHostId(), obPath,
                ClusterTaskUtils.startupParameters(context, cluster));
        return context;
    }
}
