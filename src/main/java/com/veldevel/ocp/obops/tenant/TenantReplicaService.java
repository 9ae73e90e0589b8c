package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.obops.tenant.param.AddReplicaParam;
import java.util.List;

/**
 * Replicas (zones) of a tenant.
 */
public interface TenantReplicaService {

    /** Submits a task adding the replicas to the tenant; does not wait for it. */
    TaskInstance addReplicaAsync(Long tenantId, List<AddReplicaParam> params);
}
