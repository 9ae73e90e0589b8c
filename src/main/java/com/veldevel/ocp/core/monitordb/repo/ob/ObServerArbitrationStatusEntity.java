/*
 * JPA entity for an observer's arbitration status at one collection; each row holds the cluster
 * id, the address, the status and the collection time.
 */
package com.veldevel.ocp.core.monitordb.repo.ob;

import com.veldevel.ocp.obsdk.enums.ObArbitrationStatus;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The arbitration status of an observer as last collected.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "ob_server_arbitration_status")
public class ObServerArbitrationStatusEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * ObServerArbitrationRecord takes cluster id and address from a row, and those two fields make
     * up its equality.
     */
    private Long clusterId;

    /**
     * "ip:port" of the observer.
     */
    private String address;

    /**
     * Stored by enum name, so renaming a constant breaks rows already written.
     */
    @Enumerated(EnumType.STRING)
    private ObArbitrationStatus status;

    /**
     * Epoch seconds of the collection.
     */
    private Long timestamp;
}
