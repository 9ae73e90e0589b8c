/*
 * JPA entity for a row of task_instance, the writable mapping of a task; TaskInstanceOverview maps
 * the same table read-only. The id comes from the database identity column, so it stays null until
 * the row is saved. The argument context is kept in a LONGTEXT column through ContextConverter.
 */
package com.veldevel.ocp.core.metadb.repo.task;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.constants.TaskType;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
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
 * A submitted task; argument is its context as the last finished step left it.
 */
@Data
@Entity
@Table(name = "task_instance")
public class TaskInstanceEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    /**
     * Type and state are stored by enum name, so renaming a constant breaks reading rows already
     * written.
     */
    @Enumerated(EnumType.STRING)
    private TaskType type;

    @Enumerated(EnumType.STRING)
    private TaskState state;

    @Convert(converter = ContextConverter.class)
    @Column(columnDefinition = "LONGTEXT")
    private Context argument;

    @Column(columnDefinition = "TEXT")
    private String errorMessage;

    private OffsetDateTime createTime;

    private OffsetDateTime startTime;

    private OffsetDateTime endTime;
}
