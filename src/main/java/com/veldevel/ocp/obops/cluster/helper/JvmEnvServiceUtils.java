package com.veldevel.ocp.obops.cluster.helper;

import com.veldevel.ocp.core.constant.ob.cluster.JvmEnvServiceType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObJvmEnvConfigEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObJvmEnvConfigRepository;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.param.JvmEnvConfigParam;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.helper.JvmEnvServiceHelper;
import java.util.HashSet;
import java.util.List;
import org.apache.commons.lang3.StringUtils;

public final class JvmEnvServiceUtils {

    /** The first version whose packages ship the dependency compatibility file the JVM services need. */
    public static final String JVM_ENV_MIN_OB_VERSION = "4.3.5.1";

    private JvmEnvServiceUtils() {}

    public static void validateJvmEnvDependencies(JvmEnvConfigParam param, String obVersion) {
        ExceptionUtils.illegalArgs(StringUtils.isNotEmpty(obVersion)
                && !ObSdkUtils.versionBefore(obVersion, JVM_ENV_MIN_OB_VERSION),
                ErrorCodes.OB_CLUSTER_VERSION_NOT_VALID, "jvm env", obVersion, JVM_ENV_MIN_OB_VERSION);
        List<JvmEnvServiceType> services = param.getJvmEnvServices();
        ExceptionUtils.illegalArgs(services != null && new HashSet<>(services).size() == services.size(),
                ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "jvmEnvServices");
    }

    /**
     * Fills the install context for the requested services. The config of the request (java home
     * and memory in the context) is laid over the stored one, if any, and handed to
     * JvmEnvServiceHelper, which fills the same keys for add server/zone.
     */
    public static void setJvmEnvServiceInstallTaskContext(Long clusterId, List<JvmEnvServiceType> services,
            ObJvmEnvConfigRepository repository, Context context) {
        ObJvmEnvConfigEntity config = repository.findByClusterId(clusterId).orElseGet(ObJvmEnvConfigEntity::new);
        ObJvmEnvConfigEntity requested = new ObJvmEnvConfigEntity();
        requested.setClusterId(clusterId);
        requested.setJvmEnvServices(services);
        String javaHome = context.get(ContextKey.JAVA_HOME_PATH);
        requested.setJavaHomePath(StringUtils.isNotEmpty(javaHome) ? javaHome : config.getJavaHomePath());
        String memory = context.get(ContextKey.MAX_JVM_MEMORY_GIB);
        requested.setMaxJvmMemoryGib(StringUtils.isNotEmpty(memory) ? Integer.valueOf(memory) : config.getMaxJvmMemoryGib());
        JvmEnvServiceHelper.setJvmEnvServiceInstallTaskContext(requested, context.get(ContextKey.OB_VERSION), context);
    }
}
