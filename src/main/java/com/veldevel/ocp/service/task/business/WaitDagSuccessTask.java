/*
 * Polls the task instance whose id an earlier step stored under SUBMITTED_TASK_ID until it reaches
 * a final state. It returns the context on success and throws on failure, abort, cancellation or
 * interruption. cancel() is expected from another thread, and the AtomicBoolean makes the flag
 * visible to the polling loop.
 */
package com.veldevel.ocp.service.task.business;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

/**
 * Waits until the task that the step before submitted (its id in SUBMITTED_TASK_ID) has succeeded;
 * fails when that task fails or is aborted.
 */
@Slf4j
public class WaitDagSuccessTask implements Subtask {

    private static final long POLL_MILLIS = 2000;

    /**
     * Set only by cancel() and checked once per poll, so a cancel takes effect within one sleep
     * interval.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    @Override
    public String getName() {
        return "Wait sub task success";
    }

    @Override
    public int getDefaultTimeout() {
        return 6 * 3600;
    }

    @Override
    public Context run(Context context) {
        Long taskId = context.getLong(ContextKey.SUBMITTED_TASK_ID);
        if (taskId == null) {
            throw new IllegalStateException("no submitted task to wait for");
        }
        TaskInstanceManager taskInstanceManager = Beans.taskInstanceManager();
        // Both exits other than success, a cancel or an interrupt, fall through to the final
        // throw, so run never returns normally unless the task succeeded.
        while (!cancelled.get()) {
            TaskInstance task = taskInstanceManager.getTaskInstance(taskId);
            if (task.getState() == TaskState.SUCCESSFUL) {
                log.info("Sub task {} succeeded", taskId);
                return context;
            }
            if (task.getState() == TaskState.FAILED || task.getState() == TaskState.ABORTED) {
                throw new IllegalStateException("sub task " + taskId + " ended " + task.getState() + ": "
                        + task.getErrorMessage());
            }
            try {
                Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that Thread.sleep cleared, so the caller can still
                // see that the thread was interrupted.
                Thread.currentThread().interrupt();
                break;
            }
        }
        throw new IllegalStateException("waiting for sub task " + taskId + " was cancelled");
    }

    @Override
    public Context rollback(Context context) {
        return context;
    }

    @Override
    public void cancel() {
        cancelled.set(true);
    }
}
