/*
 * A step that does nothing and marks where a task begins: run and rollback return the context
 * unchanged, and cancel has nothing to stop.
 */
package com.veldevel.ocp.service.task.business;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;

/**
 * Marks the start of a task; does nothing.
 */
public class StartNode implements Subtask {

    @Override
    public String getName() {
        return "Start";
    }

    @Override
    public int getDefaultTimeout() {
        return 0;
    }

    @Override
    public Context run(Context context) {
        return context;
    }

    @Override
    public Context rollback(Context context) {
        return context;
    }

    @Override
    public void cancel() {
    }
}
