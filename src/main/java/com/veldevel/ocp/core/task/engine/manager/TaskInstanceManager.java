package com.veldevel.ocp.core.task.engine.manager;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.task.SubtaskInstanceEntity;
import com.veldevel.ocp.core.metadb.repo.task.SubtaskInstanceRepository;
import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceEntity;
import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceRepository;
import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceTagEntity;
import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceTagRepository;
import com.veldevel.ocp.core.task.common.Argument;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.common.TaskObjectType;
import com.veldevel.ocp.core.task.common.TaskTag;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.constants.TaskType;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.task.runtime.Template;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Saves submitted tasks with their steps and tags in the metadb and runs them in the background,
 * once the submitting transaction has committed. Steps run in order, each with the context the
 * previous one left; a failed run is retried getRetryCount times. When a step fails for good the
 * task ends FAILED with the error, and the steps run so far are rolled back newest first, up to one
 * that prohibits rollback.
 */
@Slf4j
@Service
public class TaskInstanceManager {

    private static final int DEFAULT_CONCURRENCY = 10;

    // Context keys whose values tag a task with the objects it works on.
    private static final Map<ContextKey, String> TAG_KEYS = Map.ofEntries(
            Map.entry(ContextKey.CLUSTER_ID, TaskInstanceTagEntity.CLUSTER_ID),
            Map.entry(ContextKey.ZONE_NAME, TaskInstanceTagEntity.ZONE_NAME),
            Map.entry(ContextKey.ZONE_NAMES, TaskInstanceTagEntity.ZONE_NAME),
            Map.entry(ContextKey.SERVER_ID, TaskInstanceTagEntity.SERVER_ID),
            Map.entry(ContextKey.SERVER_IDS, TaskInstanceTagEntity.SERVER_ID),
            Map.entry(ContextKey.TENANT_ID, TaskInstanceTagEntity.TENANT_ID),
            Map.entry(ContextKey.TENANT_IDS, TaskInstanceTagEntity.TENANT_ID),
            Map.entry(ContextKey.TENANT_NAME, TaskInstanceTagEntity.TENANT_NAME),
            Map.entry(ContextKey.TENANT_NAMES, TaskInstanceTagEntity.TENANT_NAME),
            Map.entry(ContextKey.ARBITRATION_SERVICE_ID, TaskInstanceTagEntity.ARBITRATION_SERVICE_ID),
            Map.entry(ContextKey.ARBITRATION_SERVICE_IDS, TaskInstanceTagEntity.ARBITRATION_SERVICE_ID));

    private final AtomicInteger threadCount = new AtomicInteger();

    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "task-engine-" + threadCount.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    @Autowired
    private TaskInstanceRepository taskInstanceRepository;

    @Autowired
    private SubtaskInstanceRepository subtaskInstanceRepository;

    @Autowired
    private TaskInstanceTagRepository taskInstanceTagRepository;

    @Transactional(rollbackFor = Exception.class)
    public TaskInstance submitManualTask(Template template, Context context) {
        return submit(template, context, 0, Collections.emptyList());
    }

    @Transactional(rollbackFor = Exception.class)
    public TaskInstance submitManualTask(Template template, Argument argument) {
        return submit(template, argument.getContext(), argument.getConcurrency(), Collections.emptyList());
    }

    @Transactional(rollbackFor = Exception.class)
    public TaskInstance submitManualTask(Template template, Context context, List<TaskTag> tags) {
        return submit(template, context, 0, tags);
    }

    public TaskInstance getTaskInstance(Long id) {
        return taskInstanceRepository.findById(id).map(TaskInstanceManager::toModel)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "task instance", id));
    }

    private TaskInstance submit(Template template, Context context, int concurrency, List<TaskTag> tags) {
        TaskInstanceEntity task = new TaskInstanceEntity();
        task.setName(template.getName());
        task.setType(TaskType.MANUAL);
        task.setState(TaskState.PENDING);
        task.setArgument(context.copy());
        task.setCreateTime(OffsetDateTime.now());
        taskInstanceRepository.save(task);
        List<SubtaskInstanceEntity> rows = new ArrayList<>();
        for (int i = 0; i < template.getNodes().size(); i++) {
            Template.Node node = template.getNodes().get(i);
            SubtaskInstanceEntity row = new SubtaskInstanceEntity();
            row.setTaskId(task.getId());
            row.setSeq(i);
            row.setName(node.getName());
            row.setClassName(node.getSubtask().getClass().getName());
            row.setSplitKey(node.getSplitKey() == null ? null : node.getSplitKey().getValue());
            row.setState(TaskState.PENDING);
            rows.add(row);
        }
        subtaskInstanceRepository.saveAll(rows);
        taskInstanceTagRepository.saveAll(buildTags(task.getId(), context, tags));
        int branches = concurrency > 0 ? concurrency : DEFAULT_CONCURRENCY;
        Context runContext = context.copy();
        Runnable start = () -> executor.execute(() -> execute(task, template, rows, runContext, branches));
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCommit() {
                    start.run();
                }
            });
        } else {
            start.run();
        }
        log.info("Submitted task {} '{}' with {} steps", task.getId(), task.getName(), rows.size());
        return toModel(task);
    }

    private static List<TaskInstanceTagEntity> buildTags(Long taskId, Context context, List<TaskTag> tags) {
        Set<List<String>> pairs = new LinkedHashSet<>();
        TAG_KEYS.forEach((key, tag) -> context.getList(key).forEach(value -> pairs.add(List.of(tag, value))));
        for (TaskTag tag : tags) {
            if (tag.getObjectType() == TaskObjectType.OB_SERVER && tag.getObjectId() != null) {
                pairs.add(List.of(TaskInstanceTagEntity.SERVER_ID, tag.getObjectId().toString()));
            } else if (tag.getObjectType() == TaskObjectType.OB_ZONE && tag.getObjectName() != null) {
                pairs.add(List.of(TaskInstanceTagEntity.ZONE_NAME, tag.getObjectName()));
            }
        }
        return pairs.stream().map(p -> new TaskInstanceTagEntity(null, taskId, p.get(0), p.get(1)))
                .collect(Collectors.toList());
    }

    /**
     * One run of a step (one per branch of a split step), kept for rollback with its context.
     */
    @AllArgsConstructor
    private static class Run {
        private final Subtask subtask;
        private final SubtaskInstanceEntity row;
        private Context context;
    }

    private void execute(TaskInstanceEntity task, Template template, List<SubtaskInstanceEntity> rows,
            Context context, int concurrency) {
        List<Run> done = new ArrayList<>();
        try {
            task.setState(TaskState.RUNNING);
            task.setStartTime(OffsetDateTime.now());
            taskInstanceRepository.save(task);
            for (int i = 0; i < rows.size(); i++) {
                Template.Node node = template.getNodes().get(i);
                SubtaskInstanceEntity row = rows.get(i);
                row.setState(TaskState.RUNNING);
                row.setStartTime(OffsetDateTime.now());
                subtaskInstanceRepository.save(row);
                try {
                    context = node.getSplitKey() == null ? runOne(node, row, context, done)
                            : runSplit(node, row, context, concurrency, done);
                    row.setState(TaskState.SUCCESSFUL);
                } catch (Exception e) {
                    row.setState(TaskState.FAILED);
                    row.setErrorMessage(message(e));
                    task.setErrorMessage(node.getName() + ": " + message(e));
                    throw e;
                } finally {
                    row.setEndTime(OffsetDateTime.now());
                    subtaskInstanceRepository.save(row);
                }
                task.setArgument(context);
                taskInstanceRepository.save(task);
            }
            task.setState(TaskState.SUCCESSFUL);
        } catch (Exception e) {
            log.warn("Task {} '{}' failed", task.getId(), task.getName(), e);
            task.setState(TaskState.FAILED);
            if (task.getErrorMessage() == null) {
                task.setErrorMessage(message(e));
            }
            rollback(done);
        }
        task.setArgument(context);
        task.setEndTime(OffsetDateTime.now());
        taskInstanceRepository.save(task);
        log.info("Task {} '{}' ended {}", task.getId(), task.getName(), task.getState());
    }

    private Context runOne(Template.Node node, SubtaskInstanceEntity row, Context context, List<Run> done)
            throws Exception {
        Run run = new Run(node.getSubtask(), row, context);
        done.add(run);
        attempt(run);
        return run.context;
    }

    /**
     * Runs one branch per element of the split key, at most concurrency at a time, then takes over
     * what the branches changed in the context.
     */
    private Context runSplit(Template.Node node, SubtaskInstanceEntity row, Context context, int concurrency,
            List<Run> done) throws Exception {
        ContextKey key = node.getSplitKey();
        Context start = context.copy();
        List<Run> runs = context.getList(key).stream()
                .map(element -> new Run(node.getSubtask(), row, context.branch(key, element)))
                .collect(Collectors.toList());
        Exception failure = null;
        for (int from = 0; from < runs.size() && failure == null; from += concurrency) {
            List<Run> batch = runs.subList(from, Math.min(from + concurrency, runs.size()));
            done.addAll(batch);
            List<Future<?>> futures = new ArrayList<>();
            for (Run run : batch) {
                futures.add(executor.submit(() -> {
                    attempt(run);
                    return null;
                }));
            }
            for (int i = 0; i < batch.size(); i++) {
                try {
                    futures.get(i).get();
                } catch (ExecutionException e) {
                    if (failure == null) {
                        failure = new IllegalStateException(key + "=" + batch.get(i).context.get(key) + ": "
                                + message(e.getCause()), e.getCause());
                    }
                }
            }
        }
        for (Run run : runs) {
            context.mergeBranch(run.context, start);
        }
        if (failure != null) {
            throw failure;
        }
        return context;
    }

    private void attempt(Run run) throws Exception {
        int tries = Math.max(0, run.subtask.getRetryCount()) + 1;
        for (int n = 1; ; n++) {
            try {
                Context result = call(run.subtask, run.context);
                if (result != null) {
                    run.context = result;
                }
                return;
            } catch (Exception e) {
                if (n >= tries) {
                    throw e;
                }
                log.warn("Subtask '{}' failed, retry {} of {}: {}", run.subtask.getName(), n, tries - 1,
                        message(e));
            }
        }
    }

    private Context call(Subtask subtask, Context context) throws Exception {
        Future<Context> future = executor.submit(() -> subtask.run(context));
        int timeout = subtask.getDefaultTimeout();
        try {
            return timeout > 0 ? future.get(timeout, TimeUnit.SECONDS) : future.get();
        } catch (TimeoutException e) {
            subtask.cancel();
            future.cancel(true);
            throw new TimeoutException("timed out after " + timeout + " s");
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    private void rollback(List<Run> done) {
        Set<SubtaskInstanceEntity> rows = Collections.newSetFromMap(new IdentityHashMap<>());
        for (int i = done.size() - 1; i >= 0; i--) {
            Run run = done.get(i);
            if (run.subtask.prohibitRollback()) {
                log.info("Rollback stops at '{}', which prohibits it", run.subtask.getName());
                break;
            }
            try {
                run.subtask.rollback(run.context);
                run.row.setState(TaskState.ROLLED_BACK);
                rows.add(run.row);
            } catch (Exception e) {
                log.error("Rollback of '{}' failed", run.subtask.getName(), e);
                break;
            }
        }
        subtaskInstanceRepository.saveAll(rows);
    }

    private static String message(Throwable e) {
        return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
    }

    private static TaskInstance toModel(TaskInstanceEntity entity) {
        return TaskInstance.builder()
                .id(entity.getId())
                .name(entity.getName())
                .type(entity.getType())
                .state(entity.getState())
                .errorMessage(entity.getErrorMessage())
                .createTime(entity.getCreateTime())
                .startTime(entity.getStartTime())
                .endTime(entity.getEndTime())
                .build();
    }
}
