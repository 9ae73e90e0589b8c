package com.veldevel.ocp.obops.internal.cluster;

import com.veldevel.ocp.obops.parameter.ObParameterService;
import com.veldevel.ocp.obops.parameter.model.ObParameterValue;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Cluster parameters as the cluster reports them now, read through the sys tenant.
 */
@Service
public class ClusterParameterInfoService {

    @Autowired
    private ObParameterService obParameterService;

    public Optional<ObParameterValue> getClusterParameter(Long clusterId, String name) {
        return obParameterService.getClusterParameter(clusterId, name);
    }
}
