package com.veldevel.ocp.service.helper;

import com.veldevel.ocp.core.constant.ob.cluster.JvmEnvServiceType;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObJvmEnvConfigEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObJvmEnvConfigRepository;
import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceEntity;
import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceRepository;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.constants.ObOperationTaskType;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.helper.JvmEnvServiceUtils;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.PageRequest;

/**
 * The JVM environment (Java home, memory, services) that the ob servers of a cluster may run with.
 */
public class JvmEnvServiceHelper {

    /** Task name -> the status of the JVM environment while such a task runs, and after it failed. */
    private static final Map<String, List<String>> JVM_TASKS = Map.of(
            ObOperationTaskType.START_JVM_DEPS_SERVICE.getTaskName(), List.of("ENABLING", "ENABLE_FAILED"),
            ObOperationTaskType.MODIFY_JVM_DEPS_SERVICE.getTaskName(), List.of("MODIFYING", "MODIFY_FAILED"),
            ObOperationTaskType.DISABLE_JVM_DEPS_SERVICE.getTaskName(), List.of("DISABLING", "DISABLE_FAILED"));

    private static final int RECENT_TASKS = 100;

    private JvmEnvServiceHelper() {}

    /**
     * Fills the install context of the JVM libraries from a config: OB_VERSION, JAVA_HOME_PATH,
     * MAX_JVM_MEMORY_GIB and JVM_ENV_SERVICES (descriptions).
     */
    public static void setJvmEnvServiceInstallTaskContext(ObJvmEnvConfigEntity config, String obVersion,
            Context context) {
        if (obVersion != null) {
            context.put(ContextKey.OB_VERSION, obVersion);
        }
        context.put(ContextKey.JAVA_HOME_PATH, config.getJavaHomePath());
        context.put(ContextKey.MAX_JVM_MEMORY_GIB, config.getMaxJvmMemoryGib());
        List<JvmEnvServiceType> services =
                config.getJvmEnvServices() == null ? Collections.emptyList() : config.getJvmEnvServices();
        context.putList(ContextKey.JVM_ENV_SERVICES,
                services.stream().map(JvmEnvServiceType::getDescription).collect(Collectors.toList()));
    }

    /**
     * When the cluster runs with a JVM environment, puts its Java home into JAVA_HOME_PATH: the
     * server start steps add its libraries to LD_LIBRARY_PATH.
     */
    public static void setLdLibraryPathContext(Context context, String obVersion, Long clusterId) {
        if (StringUtils.isEmpty(obVersion)
                || ObSdkUtils.versionBefore(obVersion, JvmEnvServiceUtils.JVM_ENV_MIN_OB_VERSION)) {
            return;
        }
        BeanUtils.getBean(ObJvmEnvConfigRepository.class).findByClusterId(clusterId)
                .map(ObJvmEnvConfigEntity::getJavaHomePath).filter(StringUtils::isNotEmpty)
                .ifPresent(javaHome -> context.put(ContextKey.JAVA_HOME_PATH, javaHome));
    }

    /**
     * The status of a cluster's JVM environment from its latest JVM task: ENABLING, MODIFYING or
     * DISABLING while one runs, ENABLE_FAILED, MODIFY_FAILED or DISABLE_FAILED when it failed;
     * otherwise ENABLED, or UNAVAILABLE when the cluster is not running. Null without a cluster
     * status.
     */
    public static String getJvmEnvStatus(Long clusterId, ObClusterStatus clusterStatus) {
        if (clusterStatus == null) {
            return null;
        }
        Optional<TaskInstanceEntity> task = BeanUtils.getBean(TaskInstanceRepository.class)
                .search(null, String.valueOf(clusterId), PageRequest.of(0, RECENT_TASKS)).stream()
                .filter(t -> JVM_TASKS.containsKey(t.getName())).findFirst();
        if (task.isPresent()) {
            List<String> statuses = JVM_TASKS.get(task.get().getName());
            TaskState state = task.get().getState();
            if (state == TaskState.PENDING || state == TaskState.RUNNING) {
                return statuses.get(0);
            }
            if (state == TaskState.FAILED) {
                return statuses.get(1);
            }
        }
        return clusterStatus == ObClusterStatus.RUNNING ? "ENABLED" : "UNAVAILABLE";
    }
}
