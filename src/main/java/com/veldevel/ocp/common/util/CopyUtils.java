package com.veldevel.ocp.common.util;

import com.veldevel.ocp.common.json.JsonUtils;

/**
 * Deep copies of data objects.
 */
public final class CopyUtils {

    private CopyUtils() {
    }

    /** A deep copy made by writing the object to JSON and reading it back as its own class. */
    @SuppressWarnings("unchecked")
    public static <T> T deepCopyByJson(T value) {
        if (value == null) {
            return null;
        }
        return (T) JsonUtils.unsafeFromJson(JsonUtils.unsafeToJsonString(value), value.getClass());
    }
}
