/*
 * Pages an in-memory list into a Spring Page, with the size of the full list as the total.
 */
package com.veldevel.ocp.core.util;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;

/**
 * Paging of lists held in memory.
 */
public final class PageableUtils {

    private PageableUtils() {
    }

    public static <T> Page<T> buildPage(List<T> all, Pageable pageable) {
        if (pageable == null || pageable.isUnpaged()) {
            return new PageImpl<>(new ArrayList<>(all));
        }
        // Clamping before the int cast keeps subList in range. For example, offset 40 over 25
        // items gives from = to = 25, an empty page.
        int from = (int) Math.min(pageable.getOffset(), all.size());
        int to = Math.min(from + pageable.getPageSize(), all.size());
        return new PageImpl<>(new ArrayList<>(all.subList(from, to)), pageable, all.size());
    }
}
