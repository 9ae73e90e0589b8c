package com.veldevel.ocp.service.task.query;

import com.veldevel.ocp.service.task.param.TaskInstanceTagQueryParam;

import java.util.List;

/**
 * Turns an object into the queries that find the tasks operating on it.
 */
public interface TaskQueryMapper<T> {

    List<TaskInstanceTagQueryParam> map(T data);
}
