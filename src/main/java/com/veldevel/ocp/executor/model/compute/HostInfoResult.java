/*
 * Host facts from getRemoteHostInfo: CPU flags, host kind, CPU percent, available and total
 * memory; every boxed field may be null.
 */
package com.veldevel.ocp.executor.model.compute;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class HostInfoResult {

    private List<String> cpuFlags;
    private String hostKind;
    private Double cpuPercent;
    private Long availableMemory;
    private Long totalMemory;
}
