package com.veldevel.ocp.core.constant.ob.cluster;

/**
 * Value types of ob parameters, as the server package names them.
 */
public enum ObParameterType {
    BOOL,
    INT,
    DOUBLE,
    STRING,
    STRLIST,
    CAPACITY,
    TIME,
    MOMENT,
    VERSION
}
