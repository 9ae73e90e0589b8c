/*
 * Pairs one server, by ip and port, with whether it reaches the arbitration service.
 */
package com.veldevel.ocp.obsdk.operator.arbitration.model;

import com.veldevel.ocp.obsdk.enums.ObArbitrationStatus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Whether a server reaches the arbitration service.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObServerArbitrationStatus {

    private String svrIp;

    private Integer svrPort;

    /**
     * The reachability of this server, as an ObArbitrationStatus value.
     */
    private ObArbitrationStatus status;
}
