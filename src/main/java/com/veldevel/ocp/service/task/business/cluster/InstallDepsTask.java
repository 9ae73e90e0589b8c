package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.service.task.business.server.AbstractServerTask;
import com.veldevel.ocp.service.task.business.server.ServerTaskUtils;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Installs the libraries the server package of the host's zone depends on: the "-libs" package of
 * the same product, version and platform, below the install path. A package store without it means
 * the hosts bring the libraries themselves.
 */
@Slf4j
public class InstallDepsTask extends AbstractServerTask {

    private static final Pattern RPM = Pattern.compile("^(.+?)-(\\d.*)$");

    public InstallDepsTask() {
        super("Install dependencies", 1800);
    }

    /** <name>-4.2.1.0-1.el7.x86_64.rpm: <name>-libs-4.2.1.0-1.el7.x86_64.rpm */
    static String libsPackage(String rpm) {
        Matcher m = rpm == null ? null : RPM.matcher(rpm);
        return m != null && m.matches() ? m.group(1) + "-libs-" + m.group(2) : null;
    }

    @Override
    public Context run(Context context) {
        ObServerEntity server = ServerTaskUtils.server(context);
        String rpm = StringUtils.defaultIfBlank(ClusterTaskUtils.zonePackage(context, ContextKey.MIX_RPM_NAMES, server),
                context.get(ContextKey.RPM_NAME));
        String libs = libsPackage(rpm);
        if (libs == null || !BeanUtils.getBean(SoftwarePackageService.class).isPackageExist(libs)) {
            log.info("no dependency package of {} stored, host {} needs none installed", rpm, server.getHostId());
            return context;
        }
        ClusterTaskUtils.installPackage(server.getHostId(), libs,
                ClusterTaskUtils.installPath(context, server) + ClusterTaskUtils.LIB_DIR);
        return context;
    }
}
