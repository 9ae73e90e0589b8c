/*
 * Keeps, in their original order, only the ids for which the given IdentifiersSet's contains check
 * is true.
 */
package com.veldevel.ocp.core.security;

import com.veldevel.ocp.core.metadb.repo.iam.IdentifiersSet;

import java.util.List;
import java.util.stream.Collectors;

public class AuthorizationHelper {

    private AuthorizationHelper() {}

    public static List<Long> filterAuthorizedIds(IdentifiersSet identifiers, List<Long> ids) {
        return ids.stream().filter(identifiers::contains).collect(Collectors.toList());
    }
}
