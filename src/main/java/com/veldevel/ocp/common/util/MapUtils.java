package com.veldevel.ocp.common.util;

import java.util.Map;

import com.veldevel.ocp.common.json.JsonUtils;

/**
 * Map helpers.
 */
public final class MapUtils {

    private MapUtils() {
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /** Reads a JSON object into a map with the given key and value types; null for null text. */
    public static <K, V> Map<K, V> toMap(String json, Class<K> keyType, Class<V> valueType) {
        if (json == null) {
            return null;
        }
        try {
            return JsonUtils.mapper().readValue(json,
                    JsonUtils.mapper().getTypeFactory().constructMapType(Map.class, keyType, valueType));
        } catch (Exception e) {
            throw new IllegalArgumentException("not a json map: " + json, e);
        }
    }
}
