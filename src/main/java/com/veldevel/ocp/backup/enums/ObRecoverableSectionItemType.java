/*
 * Marks whether a section of time can be restored or not.
 */
package com.veldevel.ocp.backup.enums;

public enum ObRecoverableSectionItemType {
    RECOVERABLE,
    UNRECOVERABLE;
}
