/*
 * An enum with the two constants COMMERCIAL and COMMUNITY.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

public enum EditionCompatibleType {
    COMMERCIAL,
    COMMUNITY;
}
