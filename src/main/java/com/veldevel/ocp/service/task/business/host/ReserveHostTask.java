/*
 * Marks each host of HOST_IDS, or the single HOST_ID, as held by the named service, and releases
 * them again on rollback. UnReserveHostTask calls the static reserve and unReserve with the roles
 * swapped, so a change to either affects both steps.
 */
package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.compute.host.HostServiceManager;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;

import lombok.extern.slf4j.Slf4j;

/**
 * Records that the service (SERVICE_TYPE, SERVICE_NAME, SERVICE_VERSION) holds the hosts of HOST_IDS.
 */
@Slf4j
public class ReserveHostTask implements Subtask {

    @Override
    public String getName() {
        return "Reserve host";
    }

    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    @Override
    public Context run(Context context) {
        reserve(context);
        return context;
    }

    @Override
    public Context rollback(Context context) {
        unReserve(context);
        return context;
    }

    static void reserve(Context context) {
        HostServiceManager manager = BeanUtils.getBean(HostServiceManager.class);
        // SERVICE_TYPE defaults to OB_CLUSTER when it is absent.
        HostServiceType type = HostTaskUtils.serviceType(context);
        String name = context.get(ContextKey.SERVICE_NAME);
        String version = context.get(ContextKey.SERVICE_VERSION);
        // Hosts are reserved one at a time in list order; each host id is a trimmed string parsed
        // as Long.
        for (Long hostId : HostTaskUtils.hostIds(context)) {
            manager.reserveHostInternal(hostId, type, name, version, null);
        }
    }

    static void unReserve(Context context) {
        HostServiceManager manager = BeanUtils.getBean(HostServiceManager.class);
        HostServiceType type = HostTaskUtils.serviceType(context);
        String name = context.get(ContextKey.SERVICE_NAME);
        // Release needs only the type and name; SERVICE_VERSION is not read here.
        HostTaskUtils.hostIds(context).forEach(hostId -> manager.unReserveHost(hostId, type, name));
    }

    @Override
    public void cancel() {
    }
}
