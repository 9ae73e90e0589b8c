/*
 * Parses primary zone strings, where ';' separates priority levels and ',' separates the zones of
 * one level, and treats an empty value or RANDOM (any case) as having no explicit order.
 */
package com.veldevel.ocp.obops.internal.tenant.replica;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class PrimaryZoneUtils {

    private static final String PRIMARY_ZONE_RANDOM = "RANDOM";

    public static boolean isEmpty(String primaryZone) {
        return StringUtils.isEmpty(primaryZone);
    }

    public static boolean isRandom(String primaryZone) {
        return StringUtils.equalsIgnoreCase(primaryZone, PRIMARY_ZONE_RANDOM);
    }

    public static boolean isNormal(String primaryZone) {
        return !PrimaryZoneUtils.isEmpty(primaryZone) && !PrimaryZoneUtils.isRandom(primaryZone);
    }

    public static Set<String> getZones(String primaryZone) {
        if (PrimaryZoneUtils.isEmpty(primaryZone)) {
            return Collections.emptySet();
        }
        // Zones of all levels as a set, with duplicates merged and no trimming: "z1,z2;z3" gives
        // {z1, z2, z3}.
        return Arrays.stream(primaryZone.split(";")).flatMap(zs -> Stream.of(zs.split(",")))
                .collect(Collectors.toSet());
    }

    public static List<String> getFirstPriorityZones(String primaryZone, List<String> zoneList) {
        // An empty or RANDOM primary zone returns the given zone list itself, so every zone counts
        // as first priority.
        if (PrimaryZoneUtils.isEmpty(primaryZone) || PrimaryZoneUtils.isRandom(primaryZone)) {
            return zoneList;
        } else {
            // Only the text before the first ';' is used: "z1,z2;z3" gives [z1, z2].
            return Arrays.stream(primaryZone.split(";")[0].split(",")).collect(Collectors.toList());
        }
    }

}
