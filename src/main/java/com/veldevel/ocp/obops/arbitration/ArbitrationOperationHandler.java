/*
 * Declares operations on an arbitration service or cluster by id: two queries, for tenant entities
 * and per-server arbitration statuses, and two void actions, installing an rpm by name and
 * uninstalling.
 */
package com.veldevel.ocp.obops.arbitration;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obsdk.operator.arbitration.model.ObServerArbitrationStatus;
import java.util.List;

public interface ArbitrationOperationHandler {

    List<ObTenantEntity> listDegradedTenants(Long arbitrationId);

    List<ObServerArbitrationStatus> listObServerArbitrationStatus(Long clusterId);

    void installArbitrationRpm(Long arbitrationId, String rpmName);

    void uninstallArbitrationService(Long arbitrationId);
}
