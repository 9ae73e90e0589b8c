package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Context reading shared by the host and host agent steps.
 */
public final class HostTaskUtils {

    private HostTaskUtils() {}

    /** The host a step runs for; a step split over SERVER_IDS runs for its server's host. */
    public static Long hostId(Context context) {
        if (ContextKey.SERVER_IDS.getValue().equals(context.getSplitKey())) {
            Long serverId = ContextUtils.getLongValue(context, ContextKey.SERVER_ID, ContextKey.SERVER_IDS);
            return Beans.clusterDaoManager().nullSafeGetServer(serverId).getHostId();
        }
        return ContextUtils.getLongValue(context, ContextKey.HOST_ID, ContextKey.HOST_IDS);
    }

    /** HOST_IDS, or HOST_ID when there is no list. */
    public static List<Long> hostIds(Context context) {
        List<String> ids = context.contains(ContextKey.HOST_IDS) ? context.getList(ContextKey.HOST_IDS)
                : context.getList(ContextKey.HOST_ID);
        return ids.stream().map(String::trim).map(Long::valueOf).collect(Collectors.toList());
    }

    /** Hosts in SKIP_OPERATION_HOST_IDS are not reached (their servers are being replaced). */
    public static boolean skipHostOperation(Context context, Long hostId) {
        return context.getList(ContextKey.SKIP_OPERATION_HOST_IDS).contains(String.valueOf(hostId));
    }

    public static HostServiceType serviceType(Context context) {
        String type = context.get(ContextKey.SERVICE_TYPE);
        return type == null ? HostServiceType.OB_CLUSTER : HostServiceType.valueOf(type);
    }
}
