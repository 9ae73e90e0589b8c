/*
 * Pairs a server address with its port as a Lombok data object.
 */
package com.veldevel.ocp.obsdk.connector;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObServerAddr {

    private String address;

    private Integer port;
}
