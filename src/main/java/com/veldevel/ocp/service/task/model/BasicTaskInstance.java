/*
 * Plain summary of a task instance: id, name, type, state, creation and end time, with Lombok
 * accessors, builder and constructors.
 */
package com.veldevel.ocp.service.task.model;

import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.constants.TaskType;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BasicTaskInstance {

    private Long id;
    private String name;
    private TaskType type;
    private TaskState status;
    private OffsetDateTime createTime;
    private OffsetDateTime endTime;
}
