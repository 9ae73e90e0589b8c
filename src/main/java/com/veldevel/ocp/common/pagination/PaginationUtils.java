package com.veldevel.ocp.common.pagination;

import java.util.ArrayList;
import java.util.List;

/**
 * In-memory paging.
 */
public final class PaginationUtils {

    private PaginationUtils() {
    }

    /** Page {@code page} (0-based) of {@code size} elements; a page past the end is empty. */
    public static <T> PaginatedResult<T> paging(List<T> all, int page, int size) {
        long from = (long) page * size;
        if (from >= all.size() || size <= 0) {
            return new PaginatedResult<>(new ArrayList<>(), all.size());
        }
        int to = (int) Math.min(all.size(), from + size);
        return new PaginatedResult<>(new ArrayList<>(all.subList((int) from, to)), all.size());
    }
}
