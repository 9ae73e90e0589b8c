/*
 * Restores cluster parameters from the JSON that RecordObParameterTask stored under its RECORDED
 * key, so it has to run after that task on the same context.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.service.task.business.server.AbstractServerTask;

/**
 * Puts back the cluster parameter values that RecordObParameterTask kept.
 */
public class RecoverObParameterTask extends AbstractServerTask {

    public RecoverObParameterTask() {
        super("Recover ob parameters", 120);
    }

    @Override
    public Context run(Context context) {
        ClusterTaskUtils.restoreParameters(context, ClusterTaskUtils.parameterOperator(context),
                RecordObParameterTask.RECORDED);
        return context;
    }
}
