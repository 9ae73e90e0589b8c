/*
 * Identifies a cache entry by namespace and identifier, with equality over both fields.
 */
package com.veldevel.ocp.core.cache.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CacheKey {

    private String namespace;

    private String identifier;

    public static CacheKey of(String namespace, Object identifier) {
        // String.valueOf makes the identifier 5L and the string "5" the same key, and turns null
        // into "null".
        return new CacheKey(namespace, String.valueOf(identifier));
    }
}
