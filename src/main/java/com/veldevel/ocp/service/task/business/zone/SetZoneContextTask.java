package com.veldevel.ocp.service.task.business.zone;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.service.helper.ZoneOperationHelper;
import com.veldevel.ocp.service.task.business.server.AbstractServerTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Moves ZONE_NAME to the next zone of ZONE_NAMES (the first when unset) for the zone steps after it.
 * Where ZoneOperationHelper.setZoneContext put the zones' server and host ids, SERVER_IDS and
 * HOST_IDS are narrowed to that zone's.
 */
public class SetZoneContextTask extends AbstractServerTask {

    public SetZoneContextTask() {
        super("Set zone context", 10);
    }

    @Override
    public Context run(Context context) {
        List<String> zones = context.getList(ContextKey.ZONE_NAMES);
        int next = zones.indexOf(context.get(ContextKey.ZONE_NAME)) + 1;
        if (next >= zones.size()) {
            throw new IllegalStateException("no zone after " + context.get(ContextKey.ZONE_NAME) + " in " + zones);
        }
        String zone = zones.get(next);
        context.put(ContextKey.ZONE_NAME, zone);
        narrow(context, ContextKey.SERVER_IDS, ZoneOperationHelper.zoneServerIdsKey(zone));
        narrow(context, ContextKey.HOST_IDS, ZoneOperationHelper.zoneHostIdsKey(zone));
        return context;
    }

    static void narrow(Context context, ContextKey listKey, String zoneKey) {
        String ids = context.get(zoneKey);
        if (ids != null) {
            context.putList(listKey, ids.isEmpty() ? new ArrayList<>() : Arrays.asList(ids.split(",")));
        }
    }
}
