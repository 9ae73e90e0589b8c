/*
 * Spring Boot integration tests that submit manual tasks built from in-test steps and poll the
 * task manager until each task ends. The first test checks that a value one step puts in the
 * context reaches the next step. It also checks that a step tied to a list key runs once for each
 * element. The second checks that a throwing step fails the task, that its error message names the
 * step and the cause, and that the earlier step is rolled back once. Step adapts a lambda to
 * Subtask and can count its rollbacks in a shared AtomicInteger.
 */
package com.veldevel.ocp.core.task;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.util.ContextUtils;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class TaskEngineTest {

    @Autowired
    private TaskInstanceManager taskInstanceManager;

    @Test
    void runsStepsInOrderAndOneBranchPerListElement() throws Exception {
        // A concurrent set, so additions stay correct if branches run on several threads.
        Set<Long> seen = ConcurrentHashMap.newKeySet();
        Context context = new Context();
        context.putLongList(ContextKey.SERVER_IDS, List.of(11L, 12L, 13L));
        // Passing ContextKey.SERVER_IDS to andThen makes "Per server" a branching step; the three
        // ids 11, 12 and 13 must each be seen.
        TaskInstance task = taskInstanceManager.submitManualTask(new TemplateBuilder().name("Engine test ok")
                .andThen(new Step("Set cluster", ctx -> ctx.put(ContextKey.CLUSTER_ID, 5L), null))
                .andThen(new Step("Per server", ctx -> {
                    // The previous step's value arrives; the branch sees its own element.
                    assertThat(ctx.getLong(ContextKey.CLUSTER_ID)).isEqualTo(5L);
                    // Inside a branch the list key resolves to that branch's single element.
                    seen.add(ContextUtils.getContextLongValue(ctx, ContextKey.SERVER_IDS));
                    return ctx;
                }, null), ContextKey.SERVER_IDS)
                .build(), context);

        // The submit call returns the task instance; completion is observed only by polling.
        TaskInstance done = waitForEnd(task.getId());
        assertThat(done.getState()).isEqualTo(TaskState.SUCCESSFUL);
        assertThat(seen).containsExactlyInAnyOrder(11L, 12L, 13L);
    }

    @Test
    void failingStepEndsTaskFailedWithErrorAndRollsBack() throws Exception {
        AtomicInteger rollbacks = new AtomicInteger();
        // Only "Prepare" carries a rollback counter, so the final count reflects its rollback
        // alone.
        TaskInstance task = taskInstanceManager.submitManualTask(new TemplateBuilder().name("Engine test fail")
                .andThen(new Step("Prepare", ctx -> ctx, rollbacks))
                .andThen(new Step("Break", ctx -> {
                    throw new IllegalStateException("disk is full");
                }, null))
                .build(), new Context());

        TaskInstance done = waitForEnd(task.getId());
        assertThat(done.getState()).isEqualTo(TaskState.FAILED);
        // The error message must carry both the failing step's name and the exception text.
        assertThat(done.getErrorMessage()).contains("Break").contains("disk is full");
        assertThat(rollbacks.get()).isEqualTo(1);
    }

    private TaskInstance waitForEnd(Long id) throws InterruptedException {
        // 300 polls at 100 ms each allow about 30 seconds before the AssertionError.
        for (int i = 0; i < 300; i++) {
            TaskInstance task = taskInstanceManager.getTaskInstance(id);
            // Only SUCCESSFUL and FAILED end the wait; any other state keeps polling.
            if (task.getState() == TaskState.SUCCESSFUL || task.getState() == TaskState.FAILED) {
                return task;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("task " + id + " did not end");
    }

    /**
     * Test step whose work is the given lambda. A null counter means rollbacks are not recorded,
     * and cancel does nothing.
     */
    private static class Step implements Subtask {
        private final String name;
        private final UnaryOperator<Context> body;
        private final AtomicInteger rollbacks;

        Step(String name, UnaryOperator<Context> body, AtomicInteger rollbacks) {
            this.name = name;
            this.body = body;
            this.rollbacks = rollbacks;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public int getDefaultTimeout() {
            return 10;
        }

        @Override
        public Context run(Context context) {
            // Whatever context the body returns becomes the step's result.
            return body.apply(context);
        }

        @Override
        public Context rollback(Context context) {
            if (rollbacks != null) {
                rollbacks.incrementAndGet();
            }
            return context;
        }

        @Override
        public void cancel() {
        }
    }
}
