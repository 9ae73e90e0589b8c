/*
 * Raises platform alarms about operations the platform runs on its own. For an automatic
 * arbitration replacement it packs the cluster, operator, task and affected cluster names into
 * labels and hands them to the alarm service.
 */
package com.veldevel.ocp.service.operation;

import com.veldevel.ocp.alarm.OcpAlarmService;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.service.operation.model.CreateAlarmParams;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Alarms that tell about operations the platform started by itself.
 */
@Service
public class OperationAlarmService {

    /**
     * Alarm type of every alarm this class creates; package-private.
     */
    static final String AUTO_REPLACE_ARBITRATION = "ob_arbitration_auto_replace";

    @Autowired
    private OcpAlarmService ocpAlarmService;

    /** The arbitration service of the named clusters is being replaced by the task. */
    public void sendAutoReplaceArbitrationAlarm(CreateAlarmParams params, List<String> clusterNames) {
        OcpLabels labels = new OcpLabels();
        // Null Long fields in params show up as the text "null" through String.valueOf below.
        labels.put("ob_cluster_name", params.getClusterName());
        labels.put("ob_cluster_id", String.valueOf(params.getObClusterId()));
        labels.put("operator", params.getOperator());
        labels.put("task_id", String.valueOf(params.getTaskId()));
        // The names are comma-joined, so [c1, c2] becomes "c1,c2" and an empty list an empty
        // string.
        labels.put("cluster_names", String.join(",", clusterNames));
        // The alarm carries only its type and these labels.
        ocpAlarmService.create(OcpAlarm.builder().alarmType(AUTO_REPLACE_ARBITRATION).labels(labels).build());
    }
}
