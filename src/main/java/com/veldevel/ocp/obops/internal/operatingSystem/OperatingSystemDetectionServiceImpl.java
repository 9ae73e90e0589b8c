/*
 * Exposes OS version detection as a service by handing the context straight to the strategy
 * manager, which picks the strategy matching the context type; an unsupported type surfaces as the
 * manager's UnsupportedOperationException.
 */
package com.veldevel.ocp.obops.internal.operatingSystem;

import com.veldevel.ocp.obops.internal.operatingSystem.manager.OsVersionDetectionStrategyManager;
import com.veldevel.ocp.obops.operatingSystem.OperatingSystemDetectionService;
import com.veldevel.ocp.obops.operatingSystem.model.PackageOsDetectionContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OperatingSystemDetectionServiceImpl implements OperatingSystemDetectionService {

    @Autowired
    private OsVersionDetectionStrategyManager strategyManager;

    public String detectOsVersion(PackageOsDetectionContext context) {
        return strategyManager.detectOsVersion(context);
    }
}
