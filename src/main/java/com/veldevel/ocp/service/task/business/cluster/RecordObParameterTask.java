package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.service.task.business.server.AbstractServerTask;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * Keeps the current values of the cluster parameters that OB_CLUSTER_PARAMETER_MAP is about to
 * change (RECORDED_OB_CLUSTER_PARAMETER_MAP), for RecoverObParameterTask.
 */
@Slf4j
public class RecordObParameterTask extends AbstractServerTask {

    static final String RECORDED = "RECORDED_OB_CLUSTER_PARAMETER_MAP";

    public RecordObParameterTask() {
        super("Record ob parameters", 60);
    }

    @Override
    public Context run(Context context) {
        ParameterOperator operator = ClusterTaskUtils.parameterOperator(context);
        Map<String, String> recorded = new LinkedHashMap<>();
        ClusterTaskUtils.parameterMap(context, ContextKey.OB_CLUSTER_PARAMETER_MAP.getValue()).keySet()
                .forEach(name -> {
                    String value = ClusterTaskUtils.clusterParameter(operator, name);
                    if (value != null) {
                        recorded.put(name, value);
                    }
                });
        context.put(RECORDED, JsonUtils.toJsonString(recorded));
        log.info("recorded cluster parameters {}", recorded);
        return context;
    }
}
