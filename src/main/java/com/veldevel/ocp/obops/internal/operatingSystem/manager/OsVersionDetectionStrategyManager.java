/*
 * Routes an OS detection request to the strategy registered for the context's type, with the
 * strategies supplied as a list through the constructor.
 */
package com.veldevel.ocp.obops.internal.operatingSystem.manager;

import com.veldevel.ocp.obops.operatingSystem.OsVersionDetectionStrategy;
import com.veldevel.ocp.obops.operatingSystem.model.PackageOsDetectionContext;
import com.veldevel.ocp.obops.operatingSystem.model.PackageOsDetectionTypeEnum;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class OsVersionDetectionStrategyManager {

    private final Map<PackageOsDetectionTypeEnum, OsVersionDetectionStrategy> strategyMap;

    public OsVersionDetectionStrategyManager(List<OsVersionDetectionStrategy> strategies) {
        // Collectors.toMap throws IllegalStateException on a duplicate key, so two strategies
        // reporting the same type make construction fail.
        this.strategyMap = strategies.stream().collect(Collectors.toMap(OsVersionDetectionStrategy::getStrategyType,
                strategy -> strategy));
    }

    public String detectOsVersion(PackageOsDetectionContext context) {
        OsVersionDetectionStrategy strategy = strategyMap.get(context.getTypeEnum());
        // A type with no registered strategy is an error, not a null result.
        if (strategy == null) {
            throw new UnsupportedOperationException("No strategy found for type: " + context.getTypeEnum());
        }
        return strategy.detect(context);
    }
}
