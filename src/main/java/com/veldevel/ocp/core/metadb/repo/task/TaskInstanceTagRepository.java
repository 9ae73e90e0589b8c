/*
 * Loads the tags of many tasks in one query.
 */
package com.veldevel.ocp.core.metadb.repo.task;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TaskInstanceTagRepository extends JpaRepository<TaskInstanceTagEntity, Long> {

    /**
     * All tags whose task id is in the collection, in no set order.
     */
    List<TaskInstanceTagEntity> findByTaskIdIn(Collection<Long> taskIds);
}
