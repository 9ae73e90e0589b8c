package com.veldevel.ocp.core.model.host;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class HardwareConfig {

    private Integer cpuCount;
    /** cpu cores online, as the kernel lists them, e.g. "0-15" */
    private String onlineCpuCoreRange;
    private Long totalMemoryBytes;
}
