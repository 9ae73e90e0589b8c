package com.veldevel.ocp.core.metadb.repo.iam;

import java.util.HashSet;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The ids of one resource type that a user may access; "all" stands for every id.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class IdentifiersSet {

    private boolean all;

    private Set<Long> ids = new HashSet<>();

    public boolean contains(Long id) {
        return all || ids.contains(id);
    }
}
