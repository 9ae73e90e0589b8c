/*
 * Reads task instance rows through the read-only overview mapping.
 */
package com.veldevel.ocp.core.metadb.repo.task;

import com.veldevel.ocp.core.metadb.repo.task.model.TaskInstanceOverview;
import com.veldevel.ocp.core.task.engine.constants.TaskState;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TaskInstanceOverviewRepository extends JpaRepository<TaskInstanceOverview, Long> {

    /**
     * Derived query that matches name and state exactly; gives an empty list when no row matches.
     */
    List<TaskInstanceOverview> findAllByNameAndState(String name, TaskState state);
}
