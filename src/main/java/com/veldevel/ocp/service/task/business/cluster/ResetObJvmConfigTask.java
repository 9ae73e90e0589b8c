package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.service.task.business.server.AbstractServerTask;

import java.util.Map;

/**
 * Turns the cluster's Java environment off; the servers drop it at their restart. Rollback turns
 * it back on.
 */
public class ResetObJvmConfigTask extends AbstractServerTask {

    private static final String FORMER = "FORMER_OB_JVM_CONFIG";

    public ResetObJvmConfigTask() {
        super("Reset ob jvm config", 120);
    }

    @Override
    public Context run(Context context) {
        ClusterTaskUtils.setParameters(context, ClusterTaskUtils.parameterOperator(context),
                Map.of(SetObJvmConfigTask.ENABLE_JAVA_ENV, "False"), FORMER);
        return context;
    }

    @Override
    public Context rollback(Context context) {
        ClusterTaskUtils.restoreParameters(context, ClusterTaskUtils.parameterOperator(context), FORMER);
        return context;
    }
}
