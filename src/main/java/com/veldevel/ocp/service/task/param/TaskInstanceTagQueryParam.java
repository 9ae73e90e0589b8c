/*
 * Describes a query for tasks by name and by the objects they are tagged with. toTagMap turns the
 * fields that are set into tag-key to string-value pairs and leaves out nulls.
 */
package com.veldevel.ocp.service.task.param;

import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceTagEntity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Looks for a task by name and the objects it is tagged with; a null field matches any.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TaskInstanceTagQueryParam {

    /**
     * Task names are not part of the tag map and travel separately.
     */
    private List<String> taskNames;
    private Long clusterId;
    private String zoneName;
    private Long serverId;
    private Long tenantId;
    private String tenantName;
    private Long arbitrationServiceId;

    /**
     * The tags a task must carry, by tag key.
     */
    public Map<String, String> toTagMap() {
        // LinkedHashMap keeps the tags in the order they are put, cluster id first and arbitration
        // service id last.
        Map<String, String> tags = new LinkedHashMap<>();
        putIfSet(tags, TaskInstanceTagEntity.CLUSTER_ID, clusterId);
        putIfSet(tags, TaskInstanceTagEntity.ZONE_NAME, zoneName);
        putIfSet(tags, TaskInstanceTagEntity.SERVER_ID, serverId);
        putIfSet(tags, TaskInstanceTagEntity.TENANT_ID, tenantId);
        putIfSet(tags, TaskInstanceTagEntity.TENANT_NAME, tenantName);
        putIfSet(tags, TaskInstanceTagEntity.ARBITRATION_SERVICE_ID, arbitrationServiceId);
        return tags;
    }

    private static void putIfSet(Map<String, String> tags, String key, Object value) {
        if (value != null) {
            // Values become strings, so serverId 42L gives "42". A param with every tag field null
            // yields an empty map.
            tags.put(key, value.toString());
        }
    }
}
