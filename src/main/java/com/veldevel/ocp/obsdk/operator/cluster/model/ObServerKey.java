/*
 * Identifies one server by its ip and port only, as in the tenant unit server list.
 */
package com.veldevel.ocp.obsdk.operator.cluster.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObServerKey {

    private String svrIp;

    private Integer svrPort;
}
