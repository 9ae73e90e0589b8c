package com.veldevel.ocp.obsdk.operator;

import com.veldevel.ocp.obsdk.operator.arbitration.model.ObArbitrationService;
import com.veldevel.ocp.obsdk.operator.arbitration.model.ObLogStream;
import com.veldevel.ocp.obsdk.operator.arbitration.model.ObServerArbitrationStatus;

import java.util.List;

public interface ArbitrationOperator {

    List<ObArbitrationService> listObArbitrationService();

    /** Log streams of all tenants that run degraded (with the arbitration member as voter). */
    List<ObLogStream> listDegradedObLogStream();

    List<ObLogStream> listDegradedObLogStream(Long obTenantId);

    /** Whether each server reaches the arbitration service. */
    List<ObServerArbitrationStatus> listObArbitrationStatus();

    /**
     * Points the cluster from its arbitration service (current, "ip:port") to another one (replacement);
     * the cluster's arbitration service view names the replacement once it is done.
     */
    void replaceArbitrationService(String currentServiceAddress, String newServiceAddress);
}
