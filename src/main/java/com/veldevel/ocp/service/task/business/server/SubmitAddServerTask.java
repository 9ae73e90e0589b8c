package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.ServerOperationService;
import com.veldevel.ocp.obops.cluster.param.AddServerParam;
import com.veldevel.ocp.obops.cluster.param.ObStartupParameters;

import java.util.Collections;

/**
 * Replace, first half: submits the task that adds a server on the new host (HOST_ID) to the zone
 * (ZONE_NAME) with the package OS and startup options of the replace, and leaves its id in
 * SUBMITTED_TASK_ID for the wait after it.
 */
public class SubmitAddServerTask extends AbstractServerTask {

    public SubmitAddServerTask() {
        super("Submit add observer task", 300);
    }

    @Override
    public Context run(Context context) {
        AddServerParam param = AddServerParam.builder()
                .zoneName(context.get(ContextKey.ZONE_NAME))
                .servers(Collections.singletonList(context.getLong(ContextKey.HOST_ID)))
                .packageOperatingSystem(context.get(ContextKey.OPERATING_SYSTEM))
                .startupParameters(ObStartupParameters.fromContextString(context.get(ContextKey.STARTUP_OPTION_STRING)))
                .build();
        TaskInstance task = BeanUtils.getBean(ServerOperationService.class)
                .addServer(ServerTaskUtils.clusterId(context), param);
        context.put(ContextKey.SUBMITTED_TASK_ID, task.getId());
        return context;
    }
}
