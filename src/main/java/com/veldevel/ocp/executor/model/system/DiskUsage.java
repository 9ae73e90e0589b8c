/*
 * Lombok data holder for the disk usage of one path: total, used and available sizes, each a
 * nullable Long in bytes.
 */
package com.veldevel.ocp.executor.model.system;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DiskUsage {

    private String path;
    private Long totalSizeBytes;
    private Long usedSizeBytes;
    private Long availableSizeBytes;
}
