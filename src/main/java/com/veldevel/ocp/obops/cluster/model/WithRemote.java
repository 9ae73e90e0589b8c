package com.veldevel.ocp.obops.cluster.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Which clusters of other platform instances (multi-cluster mode) a listing includes. */
@Getter
@AllArgsConstructor
public enum WithRemote {
    /** only the clusters of this instance */
    NONE("none"),
    /** every remote cluster */
    ALL("all"),
    /** remote clusters sharing a name (primary/standby) with a local one */
    RELATED("related");

    private final String value;
}
