package com.veldevel.ocp.obsdk.accessor.standby.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A server a standby fetches log from.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObAccessPoint {

    private String svrIp;

    private Integer sqlPort;
}
