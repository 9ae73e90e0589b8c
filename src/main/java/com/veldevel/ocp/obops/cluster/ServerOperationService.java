/*
 * Declares server lifecycle operations on a cluster: add, delete, replace, start, stop, restart
 * and reinstall. Each returns a TaskInstance for the work it starts. Add and delete are
 * overloaded, with one form taking a batch request and the other a single-server param or request.
 */
package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.obops.cluster.param.AddServerParam;
import com.veldevel.ocp.obops.cluster.param.BatchAddServerRequest;
import com.veldevel.ocp.obops.cluster.param.BatchDeleteObServerRequest;
import com.veldevel.ocp.obops.cluster.param.DeleteObServerRequest;
import com.veldevel.ocp.obops.cluster.param.ReinstallServerParam;
import com.veldevel.ocp.obops.cluster.param.ReplaceServerParam;
import com.veldevel.ocp.obops.cluster.param.RestartServerParam;
import com.veldevel.ocp.obops.cluster.param.StartObServerRequest;
import com.veldevel.ocp.obops.cluster.param.StopObServerRequest;

public interface ServerOperationService {

    TaskInstance addServer(Long clusterId, BatchAddServerRequest batchAddServerRequest);

    TaskInstance addServer(Long clusterId, AddServerParam param);

    TaskInstance deleteServer(Long clusterId, BatchDeleteObServerRequest param);

    TaskInstance deleteServer(Long clusterId, DeleteObServerRequest request);

    /**
     * Replace, stop, restart and reinstall take a separate serverId next to their param. Start and
     * both delete forms take no serverId argument.
     */
    TaskInstance replaceServer(Long clusterId, Long serverId, ReplaceServerParam param);

    TaskInstance startServer(Long clusterId, StartObServerRequest request);

    TaskInstance stopServer(Long clusterId, Long serverId, StopObServerRequest param);

    TaskInstance restartServer(Long clusterId, Long serverId, RestartServerParam param);

    TaskInstance reinstallServer(Long clusterId, Long serverId, ReinstallServerParam param);
}
