/*
 * The two actions on a resource's tags: adding a tag or removing one.
 */
package com.veldevel.ocp.core.metadb.repo.tag;

public enum TagResourceAction {
    TAG,
    UNTAG;
}
