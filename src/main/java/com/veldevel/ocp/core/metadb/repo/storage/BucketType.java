/*
 * Bucket kinds for stored objects; LOCAL is the only one, and its value is local.
 */
package com.veldevel.ocp.core.metadb.repo.storage;

/**
 * Where a stored object lives.
 */
public enum BucketType {
    LOCAL("local");

    private final String value;

    BucketType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
