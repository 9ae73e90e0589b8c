package com.veldevel.ocp.core.util;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;

/**
 * Reads task context values. Inside a step split over a list key, that key holds the element of the
 * running branch.
 */
public final class ContextUtils {

    private ContextUtils() {}

    public static String getContextValue(Context context, ContextKey key) {
        return context.get(key);
    }

    public static Long getContextLongValue(Context context, ContextKey key) {
        return context.getLong(key);
    }

    /**
     * In a branch split over {@code list}: the branch element; otherwise {@code single}, or the
     * list's value when {@code single} is absent.
     */
    public static String get(Context context, ContextKey single, ContextKey list) {
        if (list.getValue().equals(context.getSplitKey()) || !context.contains(single)) {
            return context.get(list);
        }
        return context.get(single);
    }

    public static Long getLongValue(Context context, ContextKey single, ContextKey list) {
        String value = get(context, single, list);
        return value == null ? null : Long.valueOf(value.trim());
    }

    public static String getTenantName(Context context) {
        return get(context, ContextKey.TENANT_NAME, ContextKey.TENANT_NAMES);
    }
}
