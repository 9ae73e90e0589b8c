package com.veldevel.ocp.service.task.business.obagent;

import com.veldevel.ocp.compute.agent.HostAgentConfigManager;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.service.task.business.host.HostTaskUtils;

import lombok.extern.slf4j.Slf4j;

/**
 * After the service released the host: rewrites the agent's managed config from what the host
 * still holds, which drops the items of the service that left.
 */
@Slf4j
public class ClearAgentConfigTask implements Subtask {

    @Override
    public String getName() {
        return "Clear agent config";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public int getRetryCount() {
        return 2;
    }

    @Override
    public Context run(Context context) {
        refresh(context);
        return context;
    }

    /** the config follows the metadb, so after the steps before were undone it is pushed again */
    @Override
    public Context rollback(Context context) {
        refresh(context);
        return context;
    }

    private void refresh(Context context) {
        Long hostId = HostTaskUtils.hostId(context);
        if (HostTaskUtils.skipHostOperation(context, hostId)) {
            log.info("skip clearing agent config on host {}", hostId);
            return;
        }
        BeanUtils.getBean(HostAgentConfigManager.class).refreshHostAgentConfig(hostId);
    }

    @Override
    public void cancel() {
    }
}
