/*
 * Declares adding one or more zones to a cluster as a single TaskInstance, with
 * expandAllTenantReplica passed alongside the zone params.
 */
package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.obops.cluster.param.AddZoneParam;
import java.util.List;

public interface ZoneOperationService {

    TaskInstance addZone(Long clusterId, List<AddZoneParam> paramList, boolean expandAllTenantReplica);
}
