package com.veldevel.ocp.core.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.veldevel.ocp.core.constant.ob.tenant.ReplicaType;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads and edits tenant localities such as "FULL{1}@z1, READONLY{1}@z2" or "F@z1,F@z2".
 */
public final class LocalityUtils {

    private LocalityUtils() {
    }

    /** Zone to replica type as written in the locality ("F", "FULL", ...), in locality order. */
    public static Map<String, String> buildReplicaTypeMap(String locality) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String item : items(locality)) {
            int at = item.lastIndexOf('@');
            if (at < 0) {
                continue;
            }
            String type = item.substring(0, at).replaceAll("\\{.*}", "").trim();
            map.putIfAbsent(item.substring(at + 1).trim(), type);
        }
        return map;
    }

    public static Map<String, ReplicaType> buildZoneReplicaTypeMap(String locality) {
        Map<String, ReplicaType> map = new LinkedHashMap<>();
        buildReplicaTypeMap(locality).forEach((zone, type) -> map.put(zone, ReplicaType.fromValue(type)));
        return map;
    }

    public static List<String> getZoneList(String locality) {
        return new ArrayList<>(buildReplicaTypeMap(locality).keySet());
    }

    /** The locality with one replica of the given type added in the zone. */
    public static String scaleOut(String locality, String zoneName, String replicaType) {
        String item = replicaType + "{1}@" + zoneName;
        return StringUtils.isBlank(locality) ? item : locality.trim() + ", " + item;
    }

    private static List<String> items(String locality) {
        List<String> items = new ArrayList<>();
        if (StringUtils.isBlank(locality)) {
            return items;
        }
        for (String item : locality.split(",")) {
            if (!item.isBlank()) {
                items.add(item.trim());
            }
        }
        return items;
    }
}
