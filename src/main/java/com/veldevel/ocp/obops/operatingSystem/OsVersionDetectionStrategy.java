/*
 * One approach to OS version detection; getStrategyType names the PackageOsDetectionTypeEnum it
 * handles and detect returns the version for a context.
 */
package com.veldevel.ocp.obops.operatingSystem;

import com.veldevel.ocp.obops.operatingSystem.model.PackageOsDetectionContext;
import com.veldevel.ocp.obops.operatingSystem.model.PackageOsDetectionTypeEnum;

public interface OsVersionDetectionStrategy {

    PackageOsDetectionTypeEnum getStrategyType();

    String detect(PackageOsDetectionContext context);
}
