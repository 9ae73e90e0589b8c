/*
 * Contract for turning a package detection context into an OS version string.
 */
package com.veldevel.ocp.obops.operatingSystem;

import com.veldevel.ocp.obops.operatingSystem.model.PackageOsDetectionContext;

public interface OperatingSystemDetectionService {

    String detectOsVersion(PackageOsDetectionContext context);
}
