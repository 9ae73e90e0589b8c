package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.ServerOperationService;
import com.veldevel.ocp.obops.cluster.param.DeleteObServerRequest;

/**
 * Replace, second half: submits the task that deletes the replaced server (SERVER_ID), skipping its
 * host when SKIP_OPERATION_HOST_IDS names it, and leaves its id in SUBMITTED_TASK_ID.
 */
public class SubmitDeleteServerTask extends AbstractServerTask {

    public SubmitDeleteServerTask() {
        super("Submit delete observer task", 300);
    }

    @Override
    public Context run(Context context) {
        DeleteObServerRequest request = DeleteObServerRequest.builder()
                .serverId(context.getLong(ContextKey.SERVER_ID))
                .skipHostOperation(!context.getList(ContextKey.SKIP_OPERATION_HOST_IDS).isEmpty())
                .build();
        TaskInstance task = BeanUtils.getBean(ServerOperationService.class)
                .deleteServer(ServerTaskUtils.clusterId(context), request);
        context.put(ContextKey.SUBMITTED_TASK_ID, task.getId());
        return context;
    }
}
