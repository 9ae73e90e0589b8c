/*
 * Holds one shared storage destination of a zone, with its path, use, id, state, endpoint and
 * extension.
 */
package com.veldevel.ocp.obsdk.operator.cluster.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The shared storage destination of a zone.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObZoneStorage {

    private String zone;

    /**
     * Path of the destination; the change and drop calls in ClusterOperator pick a destination by
     * this path.
     */
    private String path;

    private String usedFor;

    private Long destId;

    /** ADDED, CHANGING, ... */
    private String state;

    private String endpoint;

    private String extension;
}
