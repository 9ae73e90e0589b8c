package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.metadb.repo.ob.repository.ObJvmEnvConfigRepository;
import com.veldevel.ocp.core.task.common.Context;

/**
 * Modifying the JVM environment: the cluster's config takes the new memory and services (the Java
 * home stays).
 */
public class PrepareModifyJvmEnvServiceTask extends AbstractPrepareJvmEnvServiceTask {

    public PrepareModifyJvmEnvServiceTask() {
        super("Prepare modify jvm env service");
    }

    @Override
    protected void apply(Context context, Long clusterId, ObJvmEnvConfigRepository repository) {
        saveConfig(context, clusterId, repository);
    }
}
