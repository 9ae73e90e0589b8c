/*
 * Reads the host and the service type from the context and asks the host agent service to
 * inactivate that service's modules there; rollback activates them again. Both directions skip a
 * host that HostTaskUtils.skipHostOperation selects, and the context is returned unchanged.
 */
package com.veldevel.ocp.service.task.business.obagent;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.service.task.business.host.HostTaskUtils;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

/**
 * Turns off the agent modules of the service on the host before its server stops or leaves.
 */
@Slf4j
public class InactiveAgentModuleTask implements Subtask {

    @Override
    public String getName() {
        return "Inactive agent module";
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
        if (HostTaskUtils.skipHostOperation(context, hostId)) {
            log.info("skip inactivating agent modules on host {}", hostId);
            return context;
        }
        // The service type from the context limits which of the host's modules are inactivated.
        Beans.hostAgentService().inactiveModules(hostId, HostTaskUtils.serviceType(context));
        return context;
    }

    @Override
    public Context rollback(Context context) {
        Long hostId = HostTaskUtils.hostId(context);
        // Rollback mirrors run: a skipped host had nothing inactivated, so nothing is activated
        // either.
        if (!HostTaskUtils.skipHostOperation(context, hostId)) {
            Beans.hostAgentService().activeModules(hostId, HostTaskUtils.serviceType(context));
        }
        return context;
    }

    @Override
    public void cancel() {
    }
}
