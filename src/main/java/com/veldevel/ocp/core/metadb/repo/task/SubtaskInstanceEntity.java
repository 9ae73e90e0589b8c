/*
 * JPA entity for one subtask of a task, tied to its task by a plain task id.
 */
package com.veldevel.ocp.core.metadb.repo.task;

import com.veldevel.ocp.core.task.engine.constants.TaskState;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

/**
 * One step of a task instance, seq being its place in the chain.
 */
@Data
@Entity
@Table(name = "subtask_instance")
public class SubtaskInstanceEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long taskId;

    private Integer seq;

    private String name;

    private String className;

    private String splitKey;

    /**
     * Stored by constant name, so renaming a TaskState constant breaks reading old rows.
     */
    @Enumerated(EnumType.STRING)
    private TaskState state;

    /**
     * TEXT column, so long error messages fit.
     */
    @Column(columnDefinition = "TEXT")
    private String errorMessage;

    /**
     * The caller sets the start and end times; no annotation fills them.
     */
    private OffsetDateTime startTime;

    private OffsetDateTime endTime;
}
