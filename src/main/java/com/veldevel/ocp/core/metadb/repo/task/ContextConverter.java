/*
 * JPA attribute converter that stores a task Context as JSON. It does not set autoApply, so a
 * field has to name it in @Convert to use it.
 */
package com.veldevel.ocp.core.metadb.repo.task;

import com.fasterxml.jackson.core.type.TypeReference;
import com.veldevel.ocp.core.metadb.repo.converter.JsonConverters;
import com.veldevel.ocp.core.task.common.Context;

import jakarta.persistence.Converter;

/**
 * Stores a task's {@link Context} as JSON.
 */
@Converter
public class ContextConverter extends JsonConverters.Json<Context> {

    /**
     * The anonymous TypeReference captures Context as the target type for the JSON base class.
     */
    public ContextConverter() {
        super(new TypeReference<>() {});
    }
}
