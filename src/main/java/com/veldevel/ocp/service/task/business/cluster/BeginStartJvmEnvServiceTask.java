package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObJvmEnvConfigEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObParameter;
import com.veldevel.ocp.service.task.business.server.AbstractServerTask;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * Last check before the servers restart into (or out of) the JVM environment: every server must
 * have the Java environment switched as the cluster's config says (on while a config is stored).
 * The restart steps after it start the observers with the Java libraries (JAVA_HOME_PATH) only
 * when it is on.
 */
@Slf4j
public class BeginStartJvmEnvServiceTask extends AbstractServerTask {

    public BeginStartJvmEnvServiceTask() {
        super("Begin start jvm env service", 60);
    }

    @Override
    public Context run(Context context) {
        Long clusterId = ClusterTaskUtils.clusterId(context);
        Optional<ObJvmEnvConfigEntity> config = AbstractPrepareJvmEnvServiceTask.repository().findByClusterId(clusterId);
        boolean enabled = config.isPresent();
        List<ObParameter> rows = ClusterTaskUtils.parameterOperator(context)
                .getClusterParameter(SetObJvmConfigTask.ENABLE_JAVA_ENV);
        List<String> mismatched = rows.stream().filter(r -> Boolean.parseBoolean(r.getValue()) != enabled)
                .map(r -> r.getSvrIp() + ":" + r.getSvrPort()).collect(Collectors.toList());
        if (!mismatched.isEmpty() || (enabled && rows.isEmpty())) {
            throw new IllegalStateException(SetObJvmConfigTask.ENABLE_JAVA_ENV + " is not " + enabled
                    + " on servers " + (rows.isEmpty() ? "of cluster " + clusterId : mismatched));
        }
        context.put(ContextKey.JAVA_HOME_PATH, config.map(ObJvmEnvConfigEntity::getJavaHomePath).orElse(null));
        log.info("servers of cluster {} restart with the java environment {}", clusterId, enabled ? "on" : "off");
        return context;
    }
}
