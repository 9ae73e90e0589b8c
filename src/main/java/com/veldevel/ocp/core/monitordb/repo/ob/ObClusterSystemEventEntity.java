package com.veldevel.ocp.core.monitordb.repo.ob;

import com.veldevel.ocp.core.metadb.repo.converter.JsonConverters;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A root service event of a cluster, copied from the cluster.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "ob_cluster_system_event")
public class ObClusterSystemEventEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long clusterId;

    @Column(name = "event_time")
    private OffsetDateTime timestamp;

    private String module;

    private String event;

    /**
     * Address of the root service that reported the event.
     */
    private String rsSvrIp;

    /**
     * The event's named values.
     */
    @Convert(converter = JsonConverters.StringMap.class)
    @Column(columnDefinition = "TEXT")
    private Map<String, String> properties;
}
