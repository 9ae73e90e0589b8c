package com.veldevel.ocp.obsdk.accessor.variable.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A global system variable to set. The type decides whether the value is written as a number or
 * as a quoted string; without a type it is quoted.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SetVariableInput {

    private String name;

    private String value;

    private ValueType type;

    public enum ValueType {
        NUMBER,
        STRING
    }
}
