/*
 * Supplies the step of AbstractPrepareJvmEnvServiceTask that deletes the JVM environment config
 * stored for the cluster id.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.metadb.repo.ob.repository.ObJvmEnvConfigRepository;
import com.veldevel.ocp.core.task.common.Context;

/**
 * Disabling the JVM environment: the cluster's config is removed.
 */
public class PrepareDisableJvmEnvServiceTask extends AbstractPrepareJvmEnvServiceTask {

    public PrepareDisableJvmEnvServiceTask() {
        super("Prepare disable jvm env service");
    }

    @Override
    protected void apply(Context context, Long clusterId, ObJvmEnvConfigRepository repository) {
        // The context is not read here; only the cluster id decides what is deleted.
        repository.deleteByClusterId(clusterId);
    }
}
