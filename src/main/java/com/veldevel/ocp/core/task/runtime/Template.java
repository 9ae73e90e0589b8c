package com.veldevel.ocp.core.task.runtime;

import com.veldevel.ocp.core.task.common.ContextKey;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Value;

/**
 * A task's steps in the order they run, built by {@link TemplateBuilder}.
 */
@Getter
@AllArgsConstructor
public class Template {

    private final String name;
    private final List<Node> nodes;

    /**
     * One step; with a splitKey it runs once per element of that list key.
     */
    @Value
    public static class Node {
        String name;
        Subtask subtask;
        ContextKey splitKey;
    }
}
