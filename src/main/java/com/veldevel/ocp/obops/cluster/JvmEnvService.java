/*
 * Declares start, modify and disable of a cluster's JVM dependency services. Each takes the same
 * config param and returns a TaskInstance instead of a direct result.
 */
package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.obops.cluster.param.JvmEnvConfigParam;

public interface JvmEnvService {

    TaskInstance startJvmDepsService(Long clusterId, JvmEnvConfigParam param);

    TaskInstance modifyJvmDepsService(Long clusterId, JvmEnvConfigParam param);

    TaskInstance disableJvmDepsService(Long clusterId, JvmEnvConfigParam param);
}
