/*
 * Three constants; their declaration order fixes ordinal() and the order of values().
 */
package com.veldevel.ocp.obops.tenant.param;

public enum WithRemoteTenant {
    ALL,
    NONE,
    RELATED;
}
