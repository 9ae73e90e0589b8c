package com.veldevel.ocp.core.task.runtime;

import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.constants.ObOperationTaskType;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a task's chain of steps. A step given a list key runs once per element of that key, the
 * branches in parallel, and the next step starts when all of them are done. A step whose condition
 * is false is left out.
 */
public class TemplateBuilder {

    private String name;
    private final List<Template.Node> nodes = new ArrayList<>();

    public TemplateBuilder name(String name) {
        this.name = name;
        return this;
    }

    public TemplateBuilder operationTaskName(ObOperationTaskType type) {
        return name(type.getTaskName());
    }

    public TemplateBuilder addNode(Subtask subtask) {
        return andThen(subtask);
    }

    public TemplateBuilder andThen(Subtask subtask) {
        return andThen(subtask, null, true);
    }

    public TemplateBuilder andThen(Subtask subtask, boolean condition) {
        return andThen(subtask, null, condition);
    }

    public TemplateBuilder andThen(Subtask subtask, ContextKey splitKey) {
        return andThen(subtask, splitKey, true);
    }

    public TemplateBuilder andThen(Subtask subtask, ContextKey splitKey, boolean condition) {
        if (condition) {
            nodes.add(new Template.Node(subtask.getName(), subtask, splitKey));
        }
        return this;
    }

    public TemplateBuilder andThen(String displayName, Subtask subtask) {
        nodes.add(new Template.Node(displayName, subtask, null));
        return this;
    }

    /**
     * Without a name the task takes the name of its first step.
     */
    public Template build() {
        String taskName = name != null ? name : nodes.isEmpty() ? "Task" : nodes.get(0).getName();
        return new Template(taskName, List.copyOf(nodes));
    }
}
