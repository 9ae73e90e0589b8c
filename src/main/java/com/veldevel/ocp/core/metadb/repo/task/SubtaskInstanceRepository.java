/*
 * Plain Spring Data CRUD access to subtask instance rows, keyed by their id.
 */
package com.veldevel.ocp.core.metadb.repo.task;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SubtaskInstanceRepository extends JpaRepository<SubtaskInstanceEntity, Long> {
}
