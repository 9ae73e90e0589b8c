/*
 * SQL port, the only input getObProcessInfo uses to find the process.
 */
package com.veldevel.ocp.executor.model.obproxy.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObproxyProcessInfoRequest {

    private Integer sqlPort;
}
