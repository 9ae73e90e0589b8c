/*
 * Describes one system variable in ob_system_variable_meta: its value type, default, English and
 * local descriptions, allowed values in two text forms, compatibility mode, read-only flag and
 * limits. Enums are stored by constant name, and the long texts sit in TEXT columns.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.core.constant.ob.tenant.CompatibleType;
import com.veldevel.ocp.core.constant.ob.tenant.ObSystemVariableType;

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
@Table(name = "ob_system_variable_meta")
public class ObSystemVariableMetaEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    @Enumerated(EnumType.STRING)
    private ObSystemVariableType valueType;

    @Column(columnDefinition = "TEXT")
    private String defaultValue;

    @Column(columnDefinition = "TEXT")
    private String descriptionEn;

    @Column(columnDefinition = "TEXT")
    private String descriptionLocal;

    @Column(columnDefinition = "TEXT")
    private String allowedValues;

    @Column(columnDefinition = "TEXT")
    private String allowedValuesJson;

    @Enumerated(EnumType.STRING)
    private CompatibleType compatibleType;

    /**
     * Kept in the column is_readonly. Because this is a wrapper Boolean named isReadonly, Lombok
     * names its accessors getIsReadonly and setIsReadonly. The min and max values below are
     * strings, not numbers.
     */
    @Column(name = "is_readonly")
    private Boolean isReadonly;

    private String minValue;

    private String maxValue;
}
