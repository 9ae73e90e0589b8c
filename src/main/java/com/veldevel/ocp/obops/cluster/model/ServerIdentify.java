/*
 * Identifies a server by its ip, its port and its SQL port, each of which may be null.
 */
package com.veldevel.ocp.obops.cluster.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ServerIdentify {

    private String ip;
    private Integer port;
    private Integer sqlPort;
}
