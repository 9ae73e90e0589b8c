package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.service.task.business.server.AbstractServerTask;
import com.veldevel.ocp.service.task.business.server.ServerTaskUtils;

/**
 * Prepares the cgroup directories the server's observer runs its tenants in (versions from the
 * configured cgroup minimum on), for the run user. Running it again changes nothing.
 */
public class PrepareCGroupEnvTask extends AbstractServerTask {

    public PrepareCGroupEnvTask() {
        super("Prepare cgroup environment", 300);
    }

    @Override
    public Context run(Context context) {
        ObServerEntity server = ServerTaskUtils.server(context);
        ClusterTaskUtils.hostOperation().obInstallPrepareCGroupEnv(server.getHostId(),
                ClusterTaskUtils.obVersion(context, ClusterTaskUtils.cluster(context)),
                ServerTaskUtils.obPath(server, context), ClusterTaskUtils.runUser(context, server));
        return context;
    }
}
