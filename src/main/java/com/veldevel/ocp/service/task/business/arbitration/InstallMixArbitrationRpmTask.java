package com.veldevel.ocp.service.task.business.arbitration;

import com.veldevel.ocp.common.util.MapUtils;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;

/**
 * The install step of a group upgrade: each service gets the rpm of its architecture from MIX_RPM_NAMES.
 */
public class InstallMixArbitrationRpmTask extends InstallArbitrationRpmTask {

    public InstallMixArbitrationRpmTask() {
        super("Install mix arbitration rpm");
    }

    @Override
    protected String rpmName(Context context) {
        return MapUtils.toMap(context.get(ContextKey.MIX_RPM_NAMES), Long.class, String.class)
                .get(arbitrationId(context));
    }
}
