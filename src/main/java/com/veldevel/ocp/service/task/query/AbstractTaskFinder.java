package com.veldevel.ocp.service.task.query;

import com.veldevel.ocp.service.task.TaskService;

import java.util.Optional;

/**
 * Finds the task operating on an object through the queries a mapper makes of it.
 */
public abstract class AbstractTaskFinder {

    private final TaskService taskService;

    protected AbstractTaskFinder(TaskService taskService) {
        this.taskService = taskService;
    }

    protected <T> Optional<Long> findOperatingTask(T data, TaskQueryMapper<T> mapper) {
        return mapper.map(data).stream()
                .map(taskService::findOperatingTaskId)
                .flatMap(Optional::stream)
                .findFirst();
    }
}
