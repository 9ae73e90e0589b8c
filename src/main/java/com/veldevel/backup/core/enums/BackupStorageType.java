package com.veldevel.backup.core.enums;

import java.util.Arrays;

/**
 * Where backups are written: a file system path (NFS) or an object storage bucket.
 */
public enum BackupStorageType {
    BACKUP_STORAGE_COS("COS"),
    BACKUP_STORAGE_FILE("FILE"),
    BACKUP_STORAGE_OSS("OSS"),
    BACKUP_STORAGE_S3("S3");

    private final String value;

    BackupStorageType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** By value or constant name, ignoring case; null for null. */
    public static BackupStorageType fromValue(String value) {
        if (value == null) {
            return null;
        }
        return Arrays.stream(values())
                .filter(t -> t.value.equalsIgnoreCase(value) || t.name().equalsIgnoreCase(value))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("unknown backup storage type: " + value));
    }

    public boolean notFile() {
        return this != BACKUP_STORAGE_FILE;
    }
}
