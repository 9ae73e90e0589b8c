package com.veldevel.ocp.core.constant.ob.tenant;

import com.veldevel.ocp.obsdk.accessor.variable.model.SetVariableInput;

/**
 * Value types of system variables, as the server package names them ("int", "uint", ...).
 */
public enum ObSystemVariableType {
    INT,
    UINT,
    NUMERIC,
    BOOL,
    STRING,
    ENUM;

    /** How a value of this type is written when set: numbers bare, everything else quoted. */
    public SetVariableInput.ValueType toVariableValueType() {
        return this == INT || this == UINT || this == NUMERIC ? SetVariableInput.ValueType.NUMBER
                : SetVariableInput.ValueType.STRING;
    }

    /** The type of a name, any case; null when unknown. */
    public static ObSystemVariableType fromValue(String value) {
        for (ObSystemVariableType type : values()) {
            if (type.name().equalsIgnoreCase(value)) {
                return type;
            }
        }
        return null;
    }
}
