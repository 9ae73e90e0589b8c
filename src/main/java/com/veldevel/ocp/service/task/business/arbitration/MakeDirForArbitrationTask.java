/*
 * Has the agent on the service's host create the run directories under the run path, owned by the
 * run user. The run path falls back to the install path when it is empty. The clog link target
 * comes from ARBITRATION_CLOG_PATH and is null when that key is absent.
 */
package com.veldevel.ocp.service.task.business.arbitration;

import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.executor.model.ob.request.MakeArbitrationDirRequest;
import com.veldevel.ocp.obops.cluster.ClusterHostOperationService;
import com.veldevel.ocp.service.task.util.Beans;

/**
 * Creates the run directories (etc, log, run, store) owned by the run user; with ARBITRATION_CLOG_PATH the
 * clog directory is a link to that path. Rollback removes them again.
 */
public class MakeDirForArbitrationTask extends AbstractArbitrationTask {

    public MakeDirForArbitrationTask() {
        super("Make dir for arbitration", 300);
    }

    @Override
    public Context run(Context context) {
        ArbitrationServiceEntity entity = arbitration(context);
        // The request carries the install path and the resolved run path, so the directories land
        // under the run path whenever one is stored.
        Beans.remoteExecutorFactory().createAgentExecutor(entity.getHost().getId())
                .arbitrationPrepareDirectories(MakeArbitrationDirRequest.builder()
                        .installPath(entity.getInstallPath()).runPath(runPath(entity)).runUser(entity.getRunUser())
                        .clogSymbolicLinkPath(context.get(ContextKey.ARBITRATION_CLOG_PATH)).build());
        return context;
    }

    @Override
    public Context rollback(Context context) {
        // Rollback cleans the same run path that run resolved, through the cluster host operation
        // service rather than the agent request used by run.
        ArbitrationServiceEntity entity = arbitration(context);
        BeanUtils.getBean(ClusterHostOperationService.class).cleanArbitrationFiles(entity.getHost().getId(),
                runPath(entity));
        return context;
    }
}
