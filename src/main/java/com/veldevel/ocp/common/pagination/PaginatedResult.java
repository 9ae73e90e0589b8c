package com.veldevel.ocp.common.pagination;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One page of a list and the size of the whole list.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PaginatedResult<T> {

    private List<T> list;
    private long totalElements;
}
