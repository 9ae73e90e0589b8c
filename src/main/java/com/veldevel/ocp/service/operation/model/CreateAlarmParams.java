package com.veldevel.ocp.service.operation.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What an operation alarm is about: who started the operation, on which cluster, in which task.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateAlarmParams {

    private String operator;
    private String clusterName;
    private Long obClusterId;
    private Long taskId;
}
