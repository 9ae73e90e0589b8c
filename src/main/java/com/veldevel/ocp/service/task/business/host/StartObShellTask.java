/*
 * Starts obshell for one server, taken from SERVER_ID or the branch element of SERVER_IDS, on its
 * host through the cluster host operation service. The call passes the server's paths and ip, the
 * obshell port and the sys tenant's superuser password. Rollback stops obshell on the same host by
 * install path.
 */
package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.ClusterHostOperationService;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.env.Environment;

/**
 * Starts obshell beside the observer of the server (SERVER_ID / SERVER_IDS) on its host.
 */
@Slf4j
public class StartObShellTask implements Subtask {

    /**
     * Property read for the obshell port; DEFAULT_OBSHELL_PORT applies when it is not set.
     */
    static final String OBSHELL_PORT_KEY = "ocp.operation.ob.obshell-port";
    static final int DEFAULT_OBSHELL_PORT = 2886;

    @Override
    public String getName() {
        return "Start obshell";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public int getRetryCount() {
        // getRetryCount returns 2, and each run reads the port and password afresh.
        return 2;
    }

    @Override
    public Context run(Context context) {
        ObServerEntity server = Beans.clusterDaoManager().nullSafeGetServer(
                ContextUtils.getLongValue(context, ContextKey.SERVER_ID, ContextKey.SERVER_IDS));
        int port = BeanUtils.getBean(Environment.class).getProperty(OBSHELL_PORT_KEY, Integer.class, DEFAULT_OBSHELL_PORT);
        // The password is the stored credential of the MySQL-mode super user of the cluster's sys
        // tenant, looked up by cluster name.
        String password = Beans.credentialService().acquireObPassword(server.getCluster().getName(), "sys",
                TenantMode.MYSQL.getSuperUser());
        BeanUtils.getBean(ClusterHostOperationService.class).startObShellServerProcess(server.getHostId(),
                server.getInstallPath(), server.getRunPath(), port, server.getIp(), password);
        log.info("obshell started for server {}:{}", server.getIp(), server.getPort());
        return context;
    }

    @Override
    public Context rollback(Context context) {
        ObServerEntity server = Beans.clusterDaoManager().nullSafeGetServer(
                ContextUtils.getLongValue(context, ContextKey.SERVER_ID, ContextKey.SERVER_IDS));
        // Stopping takes only the host and install path; port and password play no part.
        BeanUtils.getBean(ClusterHostOperationService.class).stopShellServerProcess(server.getHostId(),
                server.getInstallPath());
        return context;
    }

    @Override
    public void cancel() {
    }
}
