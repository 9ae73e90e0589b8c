/*
 * Lists the automatic replacement strategy kinds as plain constants.
 */
package com.veldevel.ocp.core.constant.ob.arbitration;

public enum AutoReplaceStrategyType {
    DEFAULT,
    UNIT_COUNT,
    UNIT_PERCENTAGE
}
