package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.obops.internal.cluster.ClusterParameterInfoService;
import com.veldevel.ocp.obops.parameter.model.ObParameterValue;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Whether the cluster's deadlock detector runs: it is on while the detection interval
 * parameter is positive ("0", "0ms" or a missing parameter mean off).
 */
@Service
public class DeadLockService {

    static final String DETECT_INTERVAL_PARAMETER = "_lcl_op_interval";

    @Autowired
    private ClusterParameterInfoService clusterParameterInfoService;

    public boolean isDeadLockDetectionEnabled(Long clusterId) {
        String value = clusterParameterInfoService.getClusterParameter(clusterId, DETECT_INTERVAL_PARAMETER)
                .map(ObParameterValue::getOneValue).orElse(null);
        String digits = StringUtils.trimToEmpty(value).replaceAll("^(\\d+).*$", "$1");
        return !digits.isEmpty() && StringUtils.isNumeric(digits) && Long.parseLong(digits) > 0;
    }
}
