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

/**
 * Which parameter or system variable metadata rows belong to an ob version (full version, as in
 * the package it was read from).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "ob_meta_version")
public class ObMetaVersionEntity {

    public static final String PARAMETER = "PARAMETER";
    public static final String SYSTEM_VARIABLE = "SYSTEM_VARIABLE";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** PARAMETER or SYSTEM_VARIABLE */
    private String metaType;

    private String obVersion;

    private Long metaId;
}
