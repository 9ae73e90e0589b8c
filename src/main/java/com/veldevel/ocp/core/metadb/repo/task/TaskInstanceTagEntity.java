/*
 * JPA entity for one key and value tag of a task in task_instance_tag. A task can own many tags,
 * which are linked to it only through taskId, not through a mapped relation.
 */
package com.veldevel.ocp.core.metadb.repo.task;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An object a task works on, as key and value: by these a task is found for an object.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "task_instance_tag")
public class TaskInstanceTagEntity {

    /**
     * Tag keys. TaskInstanceRepository.search matches the literal clusterId, so this value cannot
     * change on its own.
     */
    public static final String CLUSTER_ID = "clusterId";
    public static final String ZONE_NAME = "zoneName";
    public static final String SERVER_ID = "serverId";
    public static final String TENANT_ID = "tenantId";
    public static final String TENANT_NAME = "tenantName";
    public static final String ARBITRATION_SERVICE_ID = "arbitrationServiceId";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Id of the tagged TaskInstanceEntity row.
     */
    private Long taskId;

    private String tagKey;

    private String tagValue;
}
