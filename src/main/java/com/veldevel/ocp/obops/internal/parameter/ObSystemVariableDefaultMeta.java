/*
 * Holds the default metadata of one system variable, read from JSON whose snake_case keys map onto
 * these fields, with unknown keys skipped.
 */
package com.veldevel.ocp.obops.internal.parameter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok supplies accessors, equals/hashCode, a builder and both constructors; the no-argument
 * constructor and setters let Jackson fill an instance field by field.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ObSystemVariableDefaultMeta {

    /**
     * With no explicit property name, the snake_case strategy maps this field to the JSON key
     * "name".
     */
    private String name;

    @JsonProperty("default_value")
    private String defaultValue;

    @JsonProperty("data_type")
    private String dataType;

    @JsonProperty("info")
    private String info;

    @JsonProperty("info_cn")
    private String infoCn;

    @JsonProperty("flags")
    private String flags;

    /**
     * Bounds stay as strings, so any numeric parsing is left to callers.
     */
    @JsonProperty("min_val")
    private String minVal;

    @JsonProperty("max_val")
    private String maxVal;

    @JsonProperty("enum_names")
    private List<String> enumNames;

    /**
     * Lombok derives its accessors from the field name, giving getGetMetaTypeFunc and
     * setGetMetaTypeFunc.
     */
    @JsonProperty("get_meta_type_func")
    private String getMetaTypeFunc;
}
