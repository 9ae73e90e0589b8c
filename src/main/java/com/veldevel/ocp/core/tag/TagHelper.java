/*
 * Static helpers that reshape tag data in memory: grouping mappings into the tags of each resource
 * id, and picking the distinct tag ids that a list of tag requests names for one action.
 */
package com.veldevel.ocp.core.tag;

import com.veldevel.ocp.core.metadb.repo.tag.TagResourceAction;
import com.veldevel.ocp.core.tag.model.Tag;
import com.veldevel.ocp.core.tag.model.TagResourceMapping;
import com.veldevel.ocp.core.tag.param.ResourceTagRequest;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class TagHelper {

    private TagHelper() {}

    public static Map<Long, List<Tag>> getResourceId2TagsMap(List<TagResourceMapping> mappings) {
        // Mappings sharing a resource id gather their tags into one list in input order; a null
        // resource id makes groupingBy throw NullPointerException.
        return mappings.stream().collect(Collectors.groupingBy(TagResourceMapping::getResourceId,
                Collectors.mapping(TagResourceMapping::getTag, Collectors.toList())));
    }

    /**
     * The distinct tag ids of the requests with the given action.
     */
    public static List<Long> getTagIds(List<ResourceTagRequest> requests, TagResourceAction action) {
        if (requests == null) {
            return Collections.emptyList();
        }
        // Comparing action == r.getAction() also copes with a request whose action is null;
        // distinct keeps first occurrences, so ids [3, 1, 3] give [3, 1].
        return requests.stream().filter(r -> action == r.getAction()).map(ResourceTagRequest::getTagId)
                .distinct().collect(Collectors.toList());
    }
}
