/*
 * Sets the parameters of OB_CLUSTER_PARAMETER_MAP through ClusterTaskUtils.setParameters, handing
 * it a context key for the former values. Rollback passes the same key to restoreParameters.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.service.task.business.server.AbstractServerTask;

/**
 * Sets the cluster parameters of OB_CLUSTER_PARAMETER_MAP (JSON name to value). Rollback puts back
 * the values they had.
 */
public class SetObClusterParametersTask extends AbstractServerTask {

    /**
     * run and rollback share this key. It differs from the keys of the JVM config tasks and
     * RecordObParameterTask.
     */
    private static final String FORMER = "FORMER_OB_CLUSTER_PARAMETER_MAP";

    public SetObClusterParametersTask() {
        super("Set ob cluster parameters", 120);
    }

    @Override
    public Context run(Context context) {
        ClusterTaskUtils.setParameters(context, ClusterTaskUtils.parameterOperator(context),
                ClusterTaskUtils.parameterMap(context, ContextKey.OB_CLUSTER_PARAMETER_MAP.getValue()), FORMER);
        return context;
    }

    @Override
    public Context rollback(Context context) {
        ClusterTaskUtils.restoreParameters(context, ClusterTaskUtils.parameterOperator(context), FORMER);
        return context;
    }
}
