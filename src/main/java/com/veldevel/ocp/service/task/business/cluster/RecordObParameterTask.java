/*
 * Reads the current values of the parameters named as keys in OB_CLUSTER_PARAMETER_MAP and stores
 * them as JSON under a context key that RecoverObParameterTask reads later. Only the keys matter
 * here; the new values in the map are not used.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.service.task.business.server.AbstractServerTask;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * Keeps the current values of the cluster parameters that OB_CLUSTER_PARAMETER_MAP is about to
 * change (RECORDED_OB_CLUSTER_PARAMETER_MAP), for RecoverObParameterTask.
 */
@Slf4j
public class RecordObParameterTask extends AbstractServerTask {

    /**
     * This key is shared with RecoverObParameterTask, so both classes must keep using this
     * constant.
     */
    static final String RECORDED = "RECORDED_OB_CLUSTER_PARAMETER_MAP";

    public RecordObParameterTask() {
        super("Record ob parameters", 60);
    }

    @Override
    public Context run(Context context) {
        Map<String, String> recorded = ClusterTaskUtils.clusterParameters(ClusterTaskUtils.parameterOperator(context),
                ClusterTaskUtils.parameterMap(context, ContextKey.OB_CLUSTER_PARAMETER_MAP.getValue()).keySet());
        context.put(RECORDED, JsonUtils.toJsonString(recorded));
        log.info("recorded cluster parameters {}", recorded);
        return context;
    }
}
