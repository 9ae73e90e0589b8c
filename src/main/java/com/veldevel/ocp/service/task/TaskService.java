/*
 * Serves two reads of task instances from the metadb: a paged listing turned into
 * BasicTaskInstance, and a lookup of the newest operating task that matches given names and tags.
 * The lookup first queries candidate tasks by name and state, then loads the tags of all
 * candidates in one query and does the tag matching in memory. As a result each repository is
 * queried at most once per call.
 */
package com.veldevel.ocp.service.task;

import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceEntity;
import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceRepository;
import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceTagEntity;
import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceTagRepository;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.service.task.model.BasicTaskInstance;
import com.veldevel.ocp.service.task.param.TaskInstanceQueryParam;
import com.veldevel.ocp.service.task.param.TaskInstanceTagQueryParam;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * Reads task instances from the metadb.
 */
@Service
public class TaskService {

    // A task still holds its objects until it has succeeded or been aborted.
    private static final List<TaskState> OPERATING_STATES =
            Arrays.asList(TaskState.PENDING, TaskState.RUNNING, TaskState.FAILED);

    @Autowired
    private TaskInstanceRepository taskInstanceRepository;

    @Autowired
    private TaskInstanceTagRepository taskInstanceTagRepository;

    public Page<BasicTaskInstance> listBasicTaskInstances(TaskInstanceQueryParam param, Pageable pageable) {
        // A null cluster id is passed on as null, not as the text "null", so the search gets no
        // cluster value at all.
        String clusterId = param.getClusterId() == null ? null : param.getClusterId().toString();
        // Page.map converts each entity through toBasic and keeps the paging data of the original
        // page.
        return taskInstanceRepository.search(param.getType(), clusterId, pageable).map(TaskService::toBasic);
    }

    /**
     * The newest task not yet succeeded or aborted whose name is one of the param's task names and
     * that carries every tag the param sets.
     */
    public Optional<Long> findOperatingTaskId(TaskInstanceTagQueryParam param) {
        // With no task names the method returns empty before any query, so an empty IN list never
        // reaches the repository.
        if (CollectionUtils.isEmpty(param.getTaskNames())) {
            return Optional.empty();
        }
        // Candidates come newest first, by descending id, so the first candidate that passes the
        // tag filter below is the result.
        List<TaskInstanceEntity> tasks =
                taskInstanceRepository.findByNameInAndStateInOrderByIdDesc(param.getTaskNames(), OPERATING_STATES);
        if (tasks.isEmpty()) {
            return Optional.empty();
        }
        // One query fetches the tags of every candidate, grouped by task id; a task without tags
        // has no entry, hence the getOrDefault to an empty list.
        Map<Long, List<TaskInstanceTagEntity>> tagsByTask = taskInstanceTagRepository
                .findByTaskIdIn(tasks.stream().map(TaskInstanceEntity::getId).collect(Collectors.toList()))
                .stream().collect(Collectors.groupingBy(TaskInstanceTagEntity::getTaskId));
        // Each wanted tag needs an equal key and value on the task. For example, with wanted
        // {cluster=3}, task 9 tagged cluster=3 and tenant=t1 passes and task 8 tagged cluster=4
        // fails. An empty map passes every candidate, so the newest one wins.
        Map<String, String> wanted = param.toTagMap();
        return tasks.stream()
                .filter(task -> wanted.entrySet().stream().allMatch(w -> tagsByTask
                        .getOrDefault(task.getId(), List.of()).stream()
                        .anyMatch(t -> t.getTagKey().equals(w.getKey()) && t.getTagValue().equals(w.getValue()))))
                .map(TaskInstanceEntity::getId)
                .findFirst();
    }

    /**
     * The entity's state goes into the status field; other fields copy across by the same name.
     */
    private static BasicTaskInstance toBasic(TaskInstanceEntity entity) {
        return BasicTaskInstance.builder()
                .id(entity.getId())
                .name(entity.getName())
                .type(entity.getType())
                .status(entity.getState())
                .createTime(entity.getCreateTime())
                .endTime(entity.getEndTime())
                .build();
    }
}
