/*
 * Finds the step's server and skips it when it is deleted. For any other server it asks the
 * cluster host operation service for the observer process by host and SQL port, then has that
 * host's agent set the oom_score_adj of the returned pid.
 */
package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.executor.model.ob.ObProcessInfoResult;
import com.veldevel.ocp.obops.cluster.ClusterHostOperationService;

/**
 * Keeps the OOM killer away from the server's observer process (none for a deleted server).
 */
public class SetObServerProcessOomScoreAdjTask extends AbstractServerTask {

    /**
     * -1000 is the lowest oom_score_adj Linux accepts, and it exempts the process from the OOM
     * killer.
     */
    static final int OOM_SCORE_ADJ = -1000;

    public SetObServerProcessOomScoreAdjTask() {
        super("Set observer process oom_score_adj", 60);
    }

    @Override
    public int getRetryCount() {
        return 2;
    }

    @Override
    public Context run(Context context) {
        ObServerEntity server = ServerTaskUtils.server(context);
        // A deleted server has no process to look up, so the step ends here.
        if (!server.isNotDeleted()) {
            return context;
        }
        ObProcessInfoResult process = BeanUtils.getBean(ClusterHostOperationService.class)
                .getObProcessInfo(server.getHostId(), server.getSqlPort());
        ServerTaskUtils.agent(server).setProcessOomScoreAdj(process.getPid(), OOM_SCORE_ADJ);
        return context;
    }
}
