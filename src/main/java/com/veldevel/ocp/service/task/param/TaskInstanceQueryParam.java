package com.veldevel.ocp.service.task.param;

import com.veldevel.ocp.core.task.engine.constants.TaskType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Filter of task instances; a null field matches any.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TaskInstanceQueryParam {

    private Long clusterId;
    private TaskType type;
}
