/*
 * Picks whether a core binding step binds servers or unbinds them.
 */
package com.veldevel.ocp.service.bindcpucore.enums;

public enum BindCoreOperationType {
    BIND,
    UNBIND;
}
