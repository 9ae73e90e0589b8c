/*
 * Whether log backups get their own storage or share the data storage.
 */
package com.veldevel.ocp.backup.enums;

public enum LogStorageMode {
    INDEPENDENT,
    SAME_AS_DATA;
}
