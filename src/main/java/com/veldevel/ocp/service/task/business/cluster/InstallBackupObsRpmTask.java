/*
 * Installs the object storage library package for the server's zone, taken from the zone map in
 * MIX_OBS_RPM, into the lib directory under the server's install path. Rollback removes it again.
 * A missing map, or a map with no entry for the zone, makes both directions do nothing.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.service.task.business.server.AbstractServerTask;
import com.veldevel.ocp.service.task.business.server.ServerTaskUtils;

import lombok.extern.slf4j.Slf4j;

/**
 * Installs the object storage library package of the host's zone (MIX_OBS_RPM), which backups to
 * object storage need, below the server's install path. Rollback uninstalls it again.
 */
@Slf4j
public class InstallBackupObsRpmTask extends AbstractServerTask {

    public InstallBackupObsRpmTask() {
        super("Install backup obs rpm", 1800);
    }

    @Override
    public Context run(Context context) {
        ObServerEntity server = ServerTaskUtils.server(context);
        String rpm = ClusterTaskUtils.zonePackage(context, ContextKey.MIX_OBS_RPM, server);
        // rpm is null when MIX_OBS_RPM is blank or has no entry for this zone, and the step then
        // finishes without installing anything.
        if (rpm == null) {
            log.info("no object storage library package for the zone of host {}", server.getHostId());
            return context;
        }
        // The target is the install path plus "/lib"; the server's own install path comes first,
        // and the context's INSTALL_PATH is used when it is blank.
        ClusterTaskUtils.installPackage(server.getHostId(), rpm,
                ClusterTaskUtils.installPath(context, server) + ClusterTaskUtils.LIB_DIR);
        return context;
    }

    @Override
    public Context rollback(Context context) {
        ObServerEntity server = ServerTaskUtils.server(context);
        String rpm = ClusterTaskUtils.zonePackage(context, ContextKey.MIX_OBS_RPM, server);
        // Rollback works out the package name again from the context; uninstallPackage does
        // nothing when that package isn't installed at that path, so a rollback after a skipped or
        // failed install changes nothing.
        if (rpm != null) {
            ClusterTaskUtils.uninstallPackage(server.getHostId(), rpm,
                    ClusterTaskUtils.installPath(context, server) + ClusterTaskUtils.LIB_DIR);
        }
        return context;
    }
}
