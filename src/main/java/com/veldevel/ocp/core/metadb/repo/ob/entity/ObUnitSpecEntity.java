/*
 * Maps the ob_unit_spec table as a JPA entity: a named resource spec with minimum and maximum CPU,
 * minimum and maximum memory, and a data disk quota. Lombok supplies accessors, a builder and
 * constructors.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "ob_unit_spec")
public class ObUnitSpecEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private Double maxCpu;

    private Double minCpu;

    private Long maxMemorySize;

    private Long minMemorySize;

    private Long dataDiskQuota;
}
