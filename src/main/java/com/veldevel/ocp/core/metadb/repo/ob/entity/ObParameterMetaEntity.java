/*
 * Describes one cluster parameter in ob_parameter_meta: its scope, which editions support it, its
 * value type and limits, its default, and whether changing it needs a restart or is not allowed at
 * all. Each enum is stored by constant name, so renaming a constant breaks existing rows.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.core.constant.ob.cluster.ObParameterType;
import com.veldevel.ocp.obsdk.operator.parameter.model.ObParameterScope;

import jakarta.persistence.Column;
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

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "ob_parameter_meta")
public class ObParameterMetaEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private String section;

    @Enumerated(EnumType.STRING)
    private ObParameterScope scope;

    @Enumerated(EnumType.STRING)
    private EditionCompatibleType editionCompatibleType;

    @Enumerated(EnumType.STRING)
    private ObParameterType type;

    @Column(columnDefinition = "TEXT")
    private String allowedStringValues;

    /**
     * Limits are kept as strings, so comparing a value against them means first parsing both
     * according to the parameter's type.
     */
    private String minValue;

    private String maxValue;

    /**
     * Stored in the column value_range rather than range.
     */
    @Column(name = "value_range")
    private String range;

    @Column(columnDefinition = "TEXT")
    private String defaultValue;

    private Boolean needRestart;

    @Column(name = "is_readonly")
    private Boolean readonly;

    @Column(columnDefinition = "TEXT")
    private String descriptionEn;
}
