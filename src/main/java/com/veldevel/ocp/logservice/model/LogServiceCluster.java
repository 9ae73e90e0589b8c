/*
 * Lombok data holder for a log service cluster's id and name, filled by LogServiceClusterService
 * through the all-args constructor.
 */
package com.veldevel.ocp.logservice.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LogServiceCluster {

    private Long id;
    private String name;
}
