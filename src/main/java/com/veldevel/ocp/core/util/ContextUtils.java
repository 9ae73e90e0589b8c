package com.veldevel.ocp.core.util;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;

import java.util.List;
import java.util.stream.Collectors;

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

    /**
     * As {@link #get}, for a step that runs once for all: {@code single} alone, else every element of
     * {@code list} (the branch element in a branch split over it).
     */
    public static List<Long> getLongValues(Context context, ContextKey single, ContextKey list) {
        List<String> values = list.getValue().equals(context.getSplitKey()) || !context.contains(single)
                ? context.getList(list) : List.of(context.get(single));
        return values.stream().map(String::trim).map(Long::valueOf).collect(Collectors.toList());
    }

    public static String getTenantName(Context context) {
        return get(context, ContextKey.TENANT_NAME, ContextKey.TENANT_NAMES);
    }
}
