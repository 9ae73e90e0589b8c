/*
 * Finds writable task instances, either by sets of names and states or page by page, filtered on
 * type and on a cluster tag held in the tag table.
 */
package com.veldevel.ocp.core.metadb.repo.task;

import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.constants.TaskType;

import java.util.Collection;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * In search, a cluster id is matched through the tag rows whose key is clusterId, so a task
 * without that tag is left out whenever a cluster id is given. The literal must equal
 * TaskInstanceTagEntity.CLUSTER_ID.
 */
public interface TaskInstanceRepository extends JpaRepository<TaskInstanceEntity, Long> {

    /**
     * Rows whose name is among names and whose state is among states, highest id first.
     */
    List<TaskInstanceEntity> findByNameInAndStateInOrderByIdDesc(Collection<String> names,
            Collection<TaskState> states);

    /**
     * Tasks of a type (null: any) tagged with a cluster id (null: any), newest first.
     */
    @Query("select t from TaskInstanceEntity t where (:type is null or t.type = :type) and (:clusterId is null"
            + " or t.id in (select g.taskId from TaskInstanceTagEntity g where g.tagKey = 'clusterId'"
            + " and g.tagValue = :clusterId)) order by t.id desc")
    Page<TaskInstanceEntity> search(@Param("type") TaskType type, @Param("clusterId") String clusterId,
            Pageable pageable);
}
