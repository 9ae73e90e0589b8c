/*
 * toJsonString and fromJson call their unsafe forms and catch RuntimeException, so the wrapped
 * JsonProcessingException, like any other runtime error there, becomes a logged null. Null input,
 * and an empty string when reading, gives null without a log. fromJsonList and parseJsonString
 * catch only JsonProcessingException.
 */
package com.veldevel.ocp.executor.internal.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.common.json.JacksonFactory;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * JSON of agent requests and task context values, with the platform's shared mapper. The plain
 * methods log a failure and return null; the unsafe ones throw it.
 */
@Slf4j
public class JsonUtils {

    /**
     * One Jackson mapper, which can be shared across threads once configured.
     */
    private static final ObjectMapper MAPPER = JacksonFactory.jsonMapper();

    public static String toJsonString(Object obj) {
        try {
            return unsafeToJsonString(obj);
        } catch (RuntimeException e) {
            // Logs only the type's simple name and the error text, never the object's content.
            log.warn("Failed to write json of {}: {}", obj == null ? null : obj.getClass().getSimpleName(), e.getMessage());
            return null;
        }
    }

    public static String unsafeToJsonString(Object obj) {
        if (obj == null) {
            return null;
        }
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            // getOriginalMessage drops Jackson's location suffix; the wrapped cause keeps the full
            // detail.
            throw new IllegalStateException("failed to write json: " + e.getOriginalMessage(), e);
        }
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        try {
            return unsafeFromJson(json, clazz);
        } catch (RuntimeException e) {
            log.warn("Failed to read json as {}: {}", clazz.getSimpleName(), e.getMessage());
            return null;
        }
    }

    public static <T> T unsafeFromJson(String json, Class<T> clazz) {
        // An empty string counts as missing, since Jackson would throw on input with no content.
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return MAPPER.readValue(json, clazz);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("failed to read json: " + e.getOriginalMessage(), e);
        }
    }

    public static <T> List<T> fromJsonList(String json, Class<T> clazz) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            // The collection type makes each element a clazz instance instead of a generic map.
            return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, clazz));
        } catch (JsonProcessingException e) {
            log.warn("Failed to read json as list of {}: {}", clazz.getSimpleName(), e.getOriginalMessage());
            return null;
        }
    }

    public static JsonNode parseJsonString(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return MAPPER.readTree(json);
        } catch (JsonProcessingException e) {
            log.warn("Failed to read json tree: {}", e.getOriginalMessage());
            return null;
        }
    }
}
