/*
 * Maps the same task_instance table as TaskInstanceEntity but reads fewer columns: it leaves out
 * the error message and the start and end times. Hibernate's Immutable marks it read-only, so
 * changes to a loaded instance are not written back.
 */
package com.veldevel.ocp.core.metadb.repo.task.model;

import com.veldevel.ocp.core.metadb.repo.task.ContextConverter;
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

import org.hibernate.annotations.Immutable;

/**
 * Read-only view of a task instance row (written through TaskInstanceEntity).
 */
@Data
@Entity
@Immutable
@Table(name = "task_instance")
public class TaskInstanceOverview {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    /**
     * Column names, enum storage by name and the argument converter must match TaskInstanceEntity,
     * or rows written there will not read here.
     */
    @Enumerated(EnumType.STRING)
    private TaskType type;

    @Enumerated(EnumType.STRING)
    private TaskState state;

    @Convert(converter = ContextConverter.class)
    @Column(columnDefinition = "LONGTEXT")
    private Context argument;

    private OffsetDateTime createTime;
}
