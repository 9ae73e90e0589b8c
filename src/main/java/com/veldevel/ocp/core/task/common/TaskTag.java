package com.veldevel.ocp.core.task.common;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An object a task works on, given at submit: an OB_SERVER by id, an OB_ZONE by name.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TaskTag {

    private TaskObjectType objectType;
    private Long objectId;
    private String objectName;
}
