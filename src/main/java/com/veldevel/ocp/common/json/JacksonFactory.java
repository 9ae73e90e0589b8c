/*
 * Creates a new ObjectMapper on each call, set up for java.time types.
 */
package com.veldevel.ocp.common.json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

/**
 * Builds the platform's ObjectMapper: java.time support, ISO dates, unknown properties ignored.
 */
public final class JacksonFactory {

    private JacksonFactory() {
    }

    public static ObjectMapper jsonMapper() {
        // Dates are written as ISO text, empty beans serialize as {} instead of failing, and
        // unknown JSON properties are skipped on read.
        return new ObjectMapper()
                .registerModule(new JavaTimeModule())
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, SerializationFeature.FAIL_ON_EMPTY_BEANS)
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }
}
