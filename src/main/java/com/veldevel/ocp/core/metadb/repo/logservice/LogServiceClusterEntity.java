package com.veldevel.ocp.core.metadb.repo.logservice;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A log service cluster that ob clusters of shared storage mode write their logs to.
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "logservice_cluster")
public class LogServiceClusterEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;
}
