/*
 * Builds four cluster parameters from the context and the install path and sets them in one call,
 * keeping the former values under a context key for rollback.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.obops.cluster.helper.ClusterAttributesHelper;
import com.veldevel.ocp.service.task.business.server.AbstractServerTask;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Points the cluster at its JVM environment: the Java home (JAVA_HOME_PATH), the heap
 * (MAX_JVM_MEMORY_GIB) and the Java libraries below the install path, and turns the Java
 * environment on. The servers take it at their restart. Rollback puts the former values back.
 */
public class SetObJvmConfigTask extends AbstractServerTask {

    /**
     * ResetObJvmConfigTask uses this name too, setting it to False.
     */
    static final String ENABLE_JAVA_ENV = "ob_enable_java_env";
    static final String JAVA_HOME = "ob_java_home";
    static final String JAVA_OPTS = "ob_java_opts";
    static final String JAVA_CONNECTOR_PATH = "ob_java_connector_path";
    /**
     * This is the same key string as in ResetObJvmConfigTask, so the two tasks write their former
     * values to one context slot.
     */
    private static final String FORMER = "FORMER_OB_JVM_CONFIG";

    public SetObJvmConfigTask() {
        super("Set ob jvm config", 120);
    }

    @Override
    public Context run(Context context) {
        // The context's install path wins. Otherwise the install path of the first non-deleted
        // server is taken, and with neither it is null.
        String installPath = StringUtils.defaultIfBlank(context.get(ClusterAttributesHelper.INSTALL_PATH),
                ClusterTaskUtils.cluster(context).getServers().stream().filter(ObServerEntity::isNotDeleted)
                        .map(ObServerEntity::getInstallPath).findFirst().orElse(null));
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put(JAVA_HOME, context.get(ContextKey.JAVA_HOME_PATH));
        // For example, MAX_JVM_MEMORY_GIB 4 gives -Xmx4g.
        parameters.put(JAVA_OPTS, "-Xmx" + context.get(ContextKey.MAX_JVM_MEMORY_GIB) + "g");
        // For example, install path /opt/ob gives /opt/ob followed by JAVA_LIB_DIR, the directory
        // InstallObJvmLibsTask installs into.
        parameters.put(JAVA_CONNECTOR_PATH, installPath + InstallObJvmLibsTask.JAVA_LIB_DIR);
        // The switch goes in last, and the LinkedHashMap keeps this order when the map is handed
        // on.
        parameters.put(ENABLE_JAVA_ENV, "True");
        ClusterTaskUtils.setParameters(context, ClusterTaskUtils.parameterOperator(context), parameters, FORMER);
        return context;
    }

    @Override
    public Context rollback(Context context) {
        ClusterTaskUtils.restoreParameters(context, ClusterTaskUtils.parameterOperator(context), FORMER);
        return context;
    }
}
