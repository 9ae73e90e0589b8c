package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;

/**
 * Base of the server steps: a name and a timeout; nothing to undo unless a step says so.
 */
public abstract class AbstractServerTask implements Subtask {

    private final String name;
    private final int timeoutSeconds;

    protected AbstractServerTask(String name, int timeoutSeconds) {
        this.name = name;
        this.timeoutSeconds = timeoutSeconds;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getDefaultTimeout() {
        return timeoutSeconds;
    }

    @Override
    public Context rollback(Context context) {
        return context;
    }

    @Override
    public void cancel() {
    }
}
