package com.veldevel.ocp.core.task.runtime;

import com.veldevel.ocp.core.task.common.Context;

/**
 * One step of a task. run gets the context the previous step left and returns the one the next
 * step gets; rollback undoes the step with the context its run left.
 */
public interface Subtask {

    String getName();

    /**
     * Seconds one run may take; 0 or less: no limit.
     */
    int getDefaultTimeout();

    Context run(Context context);

    Context rollback(Context context);

    void cancel();

    default boolean prohibitRollback() {
        return false;
    }

    default boolean prohibitSkip() {
        return false;
    }

    /**
     * How many more times a failed run is tried.
     */
    default int getRetryCount() {
        return 0;
    }
}
