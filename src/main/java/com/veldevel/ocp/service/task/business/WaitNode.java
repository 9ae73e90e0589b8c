package com.veldevel.ocp.service.task.business;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;

/**
 * Joins the branches of the split step before it; the engine already starts a step only when all
 * branches of the previous one are done, so it does nothing itself.
 */
public class WaitNode implements Subtask {

    @Override
    public String getName() {
        return "Wait";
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
