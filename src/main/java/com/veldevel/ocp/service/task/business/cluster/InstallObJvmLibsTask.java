/*
 * Checks that the Java home given in the context exists on the server's host. When the MySQL
 * plugin is among the requested JVM services, it also installs the Java dependency package named
 * by the cluster version's deps_compat.yml into the install path's lib/java directory. run stores
 * the package under a per-host context key only when it was not installed before. Rollback
 * uninstalls only what that key names, so a package that was already present stays after a
 * rollback.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.constant.ob.cluster.JvmEnvServiceType;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.model.ob.ObDepCompatConfigFile;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ObDepCompatYamlParser;
import com.veldevel.ocp.obops.cluster.ObDepCompatService;
import com.veldevel.ocp.obops.cluster.helper.ClusterOperationUtils;
import com.veldevel.ocp.service.task.business.server.AbstractServerTask;
import com.veldevel.ocp.service.task.business.server.ServerTaskUtils;
import com.veldevel.ocp.service.task.util.Beans;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Readies the server's host for the JVM services (JVM_ENV_SERVICES): the Java home (JAVA_HOME_PATH)
 * must be there, and for the MySQL plugin (unless INSTALL_MYSQL_PLUGIN is false) the Java
 * dependency that the deps_compat.yml of the cluster's version names is installed from the package
 * store into the install path's lib/java. Rollback removes it when this step put it there.
 */
@Slf4j
public class InstallObJvmLibsTask extends AbstractServerTask {

    /**
     * This is a sub-directory of the install path. SetObJvmConfigTask builds the Java connector
     * path from the same constant, so the directory the libraries land in and the path the cluster
     * is pointed at stay in step.
     */
    static final String JAVA_LIB_DIR = ClusterTaskUtils.LIB_DIR + "/java";

    public InstallObJvmLibsTask() {
        super("Install ob jvm libs", 1800);
    }

    /**
     * The context key is per host; for example, host 7 gives host.7.jvmLibsInstalled. Tasks for
     * several servers in one context therefore keep separate records.
     */
    private static String installedKey(Long hostId) {
        return "host." + hostId + ".jvmLibsInstalled";
    }

    @Override
    public Context run(Context context) {
        ObServerEntity server = ServerTaskUtils.server(context);
        Long hostId = server.getHostId();
        String javaHome = context.get(ContextKey.JAVA_HOME_PATH);
        // A blank path, or one the agent cannot resolve to a real path, fails the step whether or
        // not the plugin is wanted.
        if (StringUtils.isBlank(javaHome) || StringUtils.isEmpty(Beans.hostOperationService().getRealPath(hostId, javaHome))) {
            throw new IllegalStateException("java home '" + javaHome + "' not found on host " + hostId);
        }
        // The plugin is installed only when it is listed in JVM_ENV_SERVICES. INSTALL_MYSQL_PLUGIN
        // can only switch it off: any value other than false, including no value, leaves it on.
        boolean plugin = context.getList(ContextKey.JVM_ENV_SERVICES).contains(JvmEnvServiceType.MYSQL_PLUGIN.getDescription())
                && !"false".equalsIgnoreCase(context.get(ContextKey.INSTALL_MYSQL_PLUGIN));
        if (!plugin) {
            return context;
        }
        String jar = javaDependency(ClusterTaskUtils.cluster(context));
        String path = ClusterTaskUtils.installPath(context, server) + JAVA_LIB_DIR;
        // The check runs before the install, so that rollback removes only a package this step
        // added.
        if (!ClusterTaskUtils.isPackageInstalled(hostId, jar, path)) {
            context.put(installedKey(hostId), jar);
        }
        ClusterTaskUtils.installPackage(hostId, jar, path);
        return context;
    }

    /** The package the deps_compat.yml of the cluster's version names as its Java dependency. */
    private static String javaDependency(ObClusterEntity cluster) {
        // The full version comes from the cluster's observers. When there is no compat file for
        // that version, the step fails.
        File file = BeanUtils.getBean(ObDepCompatService.class)
                .getObDepCompatFile(ClusterOperationUtils.getFullVersionFromObServer(cluster))
                .orElseThrow(() -> new IllegalStateException("no deps_compat.yml for version " + cluster.getObVersion()));
        ObDepCompatYamlParser parser = BeanUtils.getBean(ObDepCompatYamlParser.class);
        try {
            ObDepCompatConfigFile config = parser.parseDepsCompatFile(file);
            // A config that fails validation is reported as naming no Java dependency.
            if (!parser.validateConfig(config)) {
                throw new IllegalStateException("deps_compat.yml of version " + cluster.getObVersion()
                        + " names no java dependency");
            }
            return config.getJava().getJar();
        } catch (IOException e) {
            // Parse errors are rethrown unchecked, so the method needs no throws clause.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Context rollback(Context context) {
        ObServerEntity server = ServerTaskUtils.server(context);
        String jar = context.get(installedKey(server.getHostId()));
        // Null means run added nothing new for this host or skipped the plugin, so nothing is
        // removed.
        if (jar != null) {
            ClusterTaskUtils.uninstallPackage(server.getHostId(), jar,
                    ClusterTaskUtils.installPath(context, server) + JAVA_LIB_DIR);
        }
        return context;
    }
}
