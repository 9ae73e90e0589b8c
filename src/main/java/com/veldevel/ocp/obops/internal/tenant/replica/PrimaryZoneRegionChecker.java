/*
 * Checks a tenant's primary zone and locality against a zone-to-region map: the first-priority
 * zones must share one region, and when the locality has several zones that region needs at least
 * two full replicas. Every entry point, including the two nested types that fix one argument
 * first, ends in the private check.
 */
package com.veldevel.ocp.obops.internal.tenant.replica;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.LocalityUtils;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

@Slf4j
public class PrimaryZoneRegionChecker {

    /**
     * Zone to region; zones absent from it are ignored when the first-priority regions are
     * collected.
     */
    private final Map<String, String> zone2RegionMap;

    public PrimaryZoneRegionChecker(Map<String, String> zone2RegionMap) {
        this.zone2RegionMap = zone2RegionMap;
    }

    public PrimaryZoneRegionCheckerWithPrimaryZone withPrimaryZone(String primaryZone) {
        return new PrimaryZoneRegionCheckerWithPrimaryZone(this, primaryZone);
    }

    public PrimaryZoneRegionCheckerWithLocality withLocality(String locality) {
        return new PrimaryZoneRegionCheckerWithLocality(this, locality);
    }

    public void checkPrimaryZoneAndLocality(String primaryZone, String locality) {
        this.check(primaryZone, locality);
    }

    /*
     * 第一优先级的 zone 必须位于同一个 region；当 locality 涉及多个 zone 时，该 region 内的 full replica 个数需 >= 2。
     * primaryZone 为空或 RANDOM 时，以 locality 中的全部 zone 作为第一优先级。
     */
    private void check(String primaryZone, String locality) {
        log.info("check for primary zone region, primaryZone={}, locality={}", primaryZone, locality);

        List<String> zoneList = LocalityUtils.getZoneList(locality);
        List<String> firstPriorityZones =
                PrimaryZoneUtils.getFirstPriorityZones(primaryZone, zoneList);
        // Commons Validate throws if the first-priority list is null or empty.
        Validate.notEmpty(firstPriorityZones);
        // Unmapped zones are dropped and duplicates removed, so z1 and z2 both in r1 give [r1]; if
        // no zone maps, the check ends with no error.
        List<String> firstPriorityRegions =
                firstPriorityZones.stream().map(zone2RegionMap::get).filter(Objects::nonNull).distinct()
                        .collect(Collectors.toList());
        if (firstPriorityRegions.isEmpty()) {
            return;
        }
        if (firstPriorityRegions.size() > 1) {
            throw ExceptionUtils.newException(ErrorCodes.OB_TENANT_PRIMARY_ZONE_SPAN_REGIONS,
                    firstPriorityZones, firstPriorityRegions);
        }

        // This list is not deduplicated and keeps nulls, so its size is the locality's zone count;
        // a one-zone locality skips the full-replica rule.
        List<String> regionList =
                zoneList.stream().map(zone2RegionMap::get).collect(Collectors.toList());
        if (regionList.size() <= 1) {
            return;
        }

        String firstPriorityRegion = firstPriorityRegions.get(0);
        // Takes every zone the map places in that region, not only the zones in the locality.
        Set<String> firstPriorityRegionZones = zone2RegionMap.keySet().stream()
                .filter(zone -> StringUtils.equals(zone2RegionMap.get(zone), firstPriorityRegion))
                .collect(Collectors.toSet());
        Map<String, String> replicaTypeMap = LocalityUtils.buildReplicaTypeMap(locality);
        // With first-priority zones z1 and z2 in r1 typed F and FULL (any case), the count is 2
        // and passes; F plus any other type gives 1 and fails.
        long fullReplicaCount = replicaTypeMap.keySet().stream().filter(firstPriorityRegionZones::contains)
                .map(replicaTypeMap::get)
                .filter(replicaType -> StringUtils.equalsAnyIgnoreCase(replicaType, "F", "FULL"))
                .count();

        ExceptionUtils.require(fullReplicaCount >= 2L,
                ErrorCodes.OB_TENANT_PRIMARY_REGION_FULL_REPLICA_NOT_ENOUGH,
                firstPriorityZones, firstPriorityRegion, fullReplicaCount);
    }

    /**
     * Holds a primary zone; checkLocality runs the check with it.
     */
    public static class PrimaryZoneRegionCheckerWithPrimaryZone {

        private final PrimaryZoneRegionChecker checker;
        private final String primaryZone;

        private PrimaryZoneRegionCheckerWithPrimaryZone(PrimaryZoneRegionChecker checker, String primaryZone) {
            this.checker = checker;
            this.primaryZone = primaryZone;
        }

        public void checkLocality(String locality) {
            this.checker.check(this.primaryZone, locality);
        }

    }

    /**
     * Holds a locality; checkPrimaryZone runs the check with it.
     */
    public static class PrimaryZoneRegionCheckerWithLocality {

        private final PrimaryZoneRegionChecker checker;
        private final String locality;

        private PrimaryZoneRegionCheckerWithLocality(PrimaryZoneRegionChecker checker, String locality) {
            this.checker = checker;
            this.locality = locality;
        }

        public void checkPrimaryZone(String primaryZone) {
            this.checker.check(primaryZone, this.locality);
        }

    }

}
