/*
 * Lombok data holder, built or set field by field, with the package type, cluster id and zone name
 * passed to OS version detection.
 */
package com.veldevel.ocp.obops.operatingSystem.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PackageOsDetectionContext {

    private PackageOsDetectionTypeEnum typeEnum;
    private Long clusterId;
    private String zoneName;
}
