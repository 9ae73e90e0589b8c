/*
 * Lombok data holder carrying only the path whose disk usage is asked for.
 */
package com.veldevel.ocp.executor.model.system.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GetDiskUsageRequest {

    private String path;
}
