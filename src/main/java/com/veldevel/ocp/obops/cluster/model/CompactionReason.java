package com.veldevel.ocp.obops.cluster.model;

/** Why a major compaction was frozen; stored as the i18n key, shown localized. */
public enum CompactionReason {
    DAILY_MERGE,
    DELETED_TENANT,
    MANUAL_TRIGGER,
    PRIMARY_CLUSTER_TRIGGER,
    REASON_ANALYZING,
    UNKNOWN;

    public String getKey() {
        return "ocp.obops.cluster.compaction.reason." + name().toLowerCase();
    }
}
