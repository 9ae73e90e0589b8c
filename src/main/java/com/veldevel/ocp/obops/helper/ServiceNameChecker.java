/*
 * Service-name rules for tenants: a cluster version check, conflict checks and an existence check.
 * The check methods return nothing, while isServiceNameConflict gives its answer as a boolean.
 */
package com.veldevel.ocp.obops.helper;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;

public interface ServiceNameChecker {

    void checkObVersionForServiceName(ObClusterEntity cluster);

    void checkServiceNameNoConflict(ObTenantEntity tenant, String serviceName);

    boolean isServiceNameConflict(ObTenantEntity tenant, String newServiceName);

    void checkValidServiceNameNotExists(String serviceName);
}
