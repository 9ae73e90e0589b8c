/*
 * Holds a cluster's arbitration service: its name, its address as ip:port, and its type, as a
 * Lombok data class with a builder.
 */
package com.veldevel.ocp.obsdk.operator.arbitration.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The arbitration service a cluster uses.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObArbitrationService {

    private String name;

    /** ip:port */
    private String arbitrationService;

    private String type;
}
