/*
 * Visibility of a config property, stored by constant name.
 */
package com.veldevel.ocp.core.metadb.repo.property;

public enum VisibleLevel {
    PRIVATE,
    PUBLIC;
}
