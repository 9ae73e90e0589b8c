/*
 * JPA entity for the ops_status_transition table. The object type is stored as its enum name, so
 * renaming an OpsObjectType constant leaves existing rows that no longer match any constant.
 */
package com.veldevel.ocp.core.metadb.repo.operation;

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
 * One status change of an operated object, with the diagnosis of its cause when known. Argument
 * lists and content are stored as JSON.
 */
@Data
@Entity
@Table(name = "ops_status_transition")
public class StatusTransitionEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Enumerated(EnumType.STRING)
    private OpsObjectType objectType;

    private Long objectId;

    private String fromStatus;

    private String toStatus;

    private String diagnosisType;

    private String errorCode;

    private String reasonKey;

    /**
     * TEXT columns hold the JSON argument lists, the diagnosis content and the exception text, any
     * of which may be longer than a default string column.
     */
    @Column(columnDefinition = "TEXT")
    private String reasonArgs;

    private String actionKey;

    @Column(columnDefinition = "TEXT")
    private String actionArgs;

    @Column(columnDefinition = "TEXT")
    private String diagnosisContent;

    @Column(columnDefinition = "TEXT")
    private String exceptionMessage;

    /**
     * No timestamp annotation fills this field, so the caller must set it before saving.
     */
    private OffsetDateTime createTime;
}
