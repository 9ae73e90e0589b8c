package com.veldevel.ocp.service.task.business.obagent;

import com.veldevel.ocp.compute.agent.HostAgentConfigManager;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.service.task.business.host.HostTaskUtils;
import com.veldevel.ocp.service.task.util.Beans;

/**
 * Brings the host agent up to date for the service now running on the host: pushes its managed
 * config, then turns on the service's agent modules (metrics, logs).
 */
public class ActiveAgentModuleTask implements Subtask {

    @Override
    public String getName() {
        return "Active agent module";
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
        Long hostId = HostTaskUtils.hostId(context);
        BeanUtils.getBean(HostAgentConfigManager.class).refreshHostAgentConfig(hostId);
        Beans.hostAgentService().activeModules(hostId, HostTaskUtils.serviceType(context));
        return context;
    }

    @Override
    public Context rollback(Context context) {
        Beans.hostAgentService().inactiveModules(HostTaskUtils.hostId(context), HostTaskUtils.serviceType(context));
        return context;
    }

    @Override
    public void cancel() {
    }
}
