/*
 * Converts objects to and from JSON text through one shared Jackson mapper. Each plain method
 * delegates to its unsafe twin, which turns Jackson's checked exception into
 * IllegalArgumentException, and then catches that, logs it and returns null. fromJsonList and
 * parseJsonString catch Jackson's exception directly. Null text reads as null without reaching the
 * mapper.
 */
package com.veldevel.ocp.common.json;

import java.util.List;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.extern.slf4j.Slf4j;

/**
 * JSON conversion over one shared ObjectMapper. The plain methods log a failure and return null;
 * the unsafe ones throw it.
 */
@Slf4j
public final class JsonUtils {

    /**
     * Created once when the class loads and shared by every method and every caller of mapper(),
     * so all conversions use the same settings.
     */
    private static final ObjectMapper MAPPER = JacksonFactory.jsonMapper();

    private JsonUtils() {
    }

    /**
     * A caller that reconfigures this mapper changes how every method here reads and writes.
     */
    public static ObjectMapper mapper() {
        return MAPPER;
    }

    public static String toJsonString(Object value) {
        try {
            return unsafeToJsonString(value);
        } catch (IllegalArgumentException e) {
            // Only the class is logged, not the value, and a null value is guarded so building the
            // message cannot fail.
            log.warn("failed to write json of {}", value == null ? null : value.getClass(), e);
            return null;
        }
    }

    public static String toJson(Object value) {
        return toJsonString(value);
    }

    public static String unsafeToJsonString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            // getOriginalMessage leaves out Jackson's location suffix; the wrapped cause keeps the
            // full detail.
            throw new IllegalArgumentException("failed to write json: " + e.getOriginalMessage(), e);
        }
    }

    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return unsafeFromJson(json, type);
        } catch (IllegalArgumentException e) {
            log.warn("failed to read json as {}", type.getSimpleName(), e);
            return null;
        }
    }

    public static <T> T unsafeFromJson(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("failed to read json: " + e.getOriginalMessage(), e);
        }
    }

    public static <T> List<T> fromJsonList(String json, Class<T> elementType) {
        if (json == null) {
            return null;
        }
        try {
            // The collection type makes Jackson bind each element to elementType instead of to a
            // generic map.
            return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, elementType));
        } catch (JsonProcessingException e) {
            log.warn("failed to read json as list of {}", elementType.getSimpleName(), e);
            return null;
        }
    }

    /** The JSON tree of a text, or null when the text is not JSON. */
    public static JsonNode parseJsonString(String json) {
        if (json == null) {
            return null;
        }
        try {
            return MAPPER.readTree(json);
        } catch (JsonProcessingException e) {
            // Not logged, since a null here is the expected answer for text that is not JSON.
            return null;
        }
    }
}
