/*
 * Holds one parameter's value as seen on one server, so a cluster parameter yields one row per
 * server.
 */
package com.veldevel.ocp.obsdk.operator.cluster.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One parameter value on one server.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObParameter {

    private String svrIp;

    private Integer svrPort;

    private String zone;

    /**
     * Name and value, followed by metadata: type, scope, section, description and edit level.
     */
    private String name;

    private String value;

    private String dataType;

    private String scope;

    private String section;

    private String info;

    private String editLevel;
}
