/*
 * JPA entity for one server event row of a cluster, which names the server by its IP and port.
 */
package com.veldevel.ocp.core.monitordb.repo.ob;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An event of an observer of a cluster, copied from the cluster.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "ob_cluster_server_event")
public class ObClusterServerEventEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long clusterId;

    /**
     * The Java name is timestamp but the column is event_time; repository method names use the
     * Java name.
     */
    @Column(name = "event_time")
    private OffsetDateTime timestamp;

    private String svrIp;

    private Integer svrPort;

    private String module;

    private String event;

    /**
     * The Java name is value, stored in event_value as TEXT so that long values fit.
     */
    @Column(name = "event_value", columnDefinition = "TEXT")
    private String value;
}
