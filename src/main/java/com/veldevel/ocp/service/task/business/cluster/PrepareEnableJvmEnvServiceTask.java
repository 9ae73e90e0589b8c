/*
 * Supplies the step of AbstractPrepareJvmEnvServiceTask that saves the requested JVM environment
 * config for the cluster.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.metadb.repo.ob.repository.ObJvmEnvConfigRepository;
import com.veldevel.ocp.core.task.common.Context;

/**
 * Enabling the JVM environment: the requested config becomes the cluster's.
 */
public class PrepareEnableJvmEnvServiceTask extends AbstractPrepareJvmEnvServiceTask {

    public PrepareEnableJvmEnvServiceTask() {
        super("Prepare enable jvm env service");
    }

    @Override
    protected void apply(Context context, Long clusterId, ObJvmEnvConfigRepository repository) {
        // This is the same call the modify variant makes; saveConfig in the base class decides
        // what is written.
        saveConfig(context, clusterId, repository);
    }
}
