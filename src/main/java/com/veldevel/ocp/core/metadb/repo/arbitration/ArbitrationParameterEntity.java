/*
 * Maps a row of arbitration_parameter: a parameter's name, the version that introduced it, its
 * value type and the key of its description.
 */
package com.veldevel.ocp.core.metadb.repo.arbitration;

import com.veldevel.ocp.core.constant.ob.cluster.ObParameterType;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A startup parameter of the arbitration service and the version it first appeared in.
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "arbitration_parameter")
public class ArbitrationParameterEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    /**
     * Kept as a string, so ordering by this column in SQL is lexicographic and puts "10.0" before
     * "9.0".
     */
    private String version;

    @Enumerated(EnumType.STRING)
    private ObParameterType type;

    private String descriptionI18nKey;
}
