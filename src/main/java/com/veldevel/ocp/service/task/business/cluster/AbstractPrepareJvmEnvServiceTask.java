/*
 * Base for the steps that prepare a cluster's JVM environment config. run saves any existing
 * config row as JSON under FORMER_CONFIG, marks the cluster OPERATING, and then calls the
 * subclass's apply to write or remove the config. Subclasses can call saveConfig to write the
 * config from the context. Rollback deletes the cluster's current config, saves the snapshot again
 * if there is one, and restores the cluster status through ZoneTaskUtils.restoreCluster.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.constant.ob.cluster.JvmEnvServiceType;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObJvmEnvConfigEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObJvmEnvConfigRepository;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.service.task.business.server.AbstractServerTask;
import com.veldevel.ocp.service.task.business.zone.ZoneTaskUtils;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * First step of the JVM environment tasks: the cluster turns OPERATING and its JVM environment
 * config (ObJvmEnvConfigEntity) takes what the task sets up. Rollback puts the former config and
 * cluster status (FORMER_CLUSTER_STATUS) back.
 */
@Slf4j
abstract class AbstractPrepareJvmEnvServiceTask extends AbstractServerTask {

    /**
     * A single key per context, because the task works only on the cluster of CLUSTER_ID.
     */
    private static final String FORMER_CONFIG = "FORMER_JVM_ENV_CONFIG";

    protected AbstractPrepareJvmEnvServiceTask(String name) {
        super(name, 60);
    }

    /** Writes the config the task sets up, or removes it. */
    protected abstract void apply(Context context, Long clusterId, ObJvmEnvConfigRepository repository);

    static ObJvmEnvConfigRepository repository() {
        return BeanUtils.getBean(ObJvmEnvConfigRepository.class);
    }

    @Override
    public Context run(Context context) {
        Long clusterId = ClusterTaskUtils.clusterId(context);
        ObJvmEnvConfigRepository repository = repository();
        // The snapshot must be taken before apply changes the row; if the cluster had no config,
        // nothing is stored and rollback only deletes.
        repository.findByClusterId(clusterId)
                .ifPresent(former -> context.put(FORMER_CONFIG, JsonUtils.toJsonString(former)));
        Beans.clusterDaoManager().updateCluster(clusterId, ObClusterStatus.OPERATING);
        apply(context, clusterId, repository);
        return context;
    }

    /** JAVA_HOME_PATH, MAX_JVM_MEMORY_GIB and JVM_ENV_SERVICES (descriptions) as the cluster's config. */
    protected static void saveConfig(Context context, Long clusterId, ObJvmEnvConfigRepository repository) {
        // The cluster's existing row is reused when there is one, so saving again updates it
        // instead of adding a second row.
        ObJvmEnvConfigEntity config = repository.findByClusterId(clusterId).orElseGet(ObJvmEnvConfigEntity::new);
        List<String> descriptions = context.getList(ContextKey.JVM_ENV_SERVICES);
        config.setClusterId(clusterId);
        // Types are matched by description and kept in enum order; descriptions that match no type
        // are dropped. For example, a context list naming only the description of the last enum
        // constant yields a one-element list holding that constant.
        config.setJvmEnvServices(Arrays.stream(JvmEnvServiceType.values())
                .filter(t -> descriptions.contains(t.getDescription())).collect(Collectors.toList()));
        // Integer.valueOf throws if MAX_JVM_MEMORY_GIB is missing or not a number, and this
        // happens before anything is saved.
        config.setMaxJvmMemoryGib(Integer.valueOf(context.get(ContextKey.MAX_JVM_MEMORY_GIB)));
        config.setJavaHomePath(context.get(ContextKey.JAVA_HOME_PATH));
        repository.save(config);
        log.info("jvm env config of cluster {}: {}", clusterId, config);
    }

    @Override
    public Context rollback(Context context) {
        Long clusterId = ClusterTaskUtils.clusterId(context);
        ObJvmEnvConfigRepository repository = repository();
        repository.deleteByClusterId(clusterId);
        String former = context.get(FORMER_CONFIG);
        if (former != null) {
            ObJvmEnvConfigEntity config = JsonUtils.fromJson(former, ObJvmEnvConfigEntity.class);
            // The id is cleared so the snapshot is saved as a new row after the delete, rather
            // than pointing at the id of the deleted row.
            config.setId(null);
            repository.save(config);
        }
        ZoneTaskUtils.restoreCluster(context);
        return context;
    }
}
