/*
 * Installs on the current server's host the package chosen for that server's zone, and uninstalls
 * that same package on rollback. Both run and rollback get the package name through rpm, so
 * rollback resolves the same package as run while the context keys stay unchanged.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.service.task.business.server.AbstractServerTask;
import com.veldevel.ocp.service.task.business.server.ServerTaskUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Installs the server package of the host's zone (MIX_RPM_NAMES: zones of other architectures or
 * systems get other packages; RPM_NAME without it) into the server's install path. Rollback
 * uninstalls it again.
 */
public class InstallMixArchObRpmTask extends AbstractServerTask {

    public InstallMixArchObRpmTask() {
        super("Install ob rpm", 1800);
    }

    private static String rpm(Context context, ObServerEntity server) {
        // The per-zone entry wins. A blank or missing entry falls back to RPM_NAME, so a cluster
        // without MIX_RPM_NAMES gets one package for every zone.
        String rpm = StringUtils.defaultIfBlank(ClusterTaskUtils.zonePackage(context, ContextKey.MIX_RPM_NAMES, server),
                context.get(ContextKey.RPM_NAME));
        // When both keys are blank, the step fails before any host is touched rather than pass an
        // empty package name on.
        if (StringUtils.isBlank(rpm)) {
            throw new IllegalStateException("no ob package for the zone of host " + server.getHostId());
        }
        return rpm;
    }

    @Override
    public Context run(Context context) {
        ObServerEntity server = ServerTaskUtils.server(context);
        ClusterTaskUtils.installPackage(server.getHostId(), rpm(context, server),
                ClusterTaskUtils.installPath(context, server));
        return context;
    }

    @Override
    public Context rollback(Context context) {
        ObServerEntity server = ServerTaskUtils.server(context);
        ClusterTaskUtils.uninstallPackage(server.getHostId(), rpm(context, server),
                ClusterTaskUtils.installPath(context, server));
        return context;
    }
}
