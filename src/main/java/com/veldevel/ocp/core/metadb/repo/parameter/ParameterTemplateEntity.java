/*
 * JPA entity for the ob_parameter_template table; templates are looked up by ob version, template
 * mode and scenario.
 */
package com.veldevel.ocp.core.metadb.repo.parameter;

import com.veldevel.ocp.core.constant.ob.tenant.ObScenario;
import com.veldevel.ocp.core.constant.parameter.TemplateMode;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A parameter template: cluster parameters, tenant parameters and system variables (JSON lists of
 * {name, value}) for a scenario. Built-in ones come from server packages.
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "ob_parameter_template")
public class ParameterTemplateEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private String obVersion;

    /**
     * Both enums are stored by constant name, so renaming a constant breaks matching against
     * existing rows.
     */
    @Enumerated(EnumType.STRING)
    private TemplateMode templateMode;

    @Enumerated(EnumType.STRING)
    private ObScenario scenario;

    /**
     * Declared as a Boolean, so it can be null as well as true or false.
     */
    private Boolean builtIn;

    /**
     * Each JSON list is kept in its own TEXT column.
     */
    @Column(columnDefinition = "TEXT")
    private String clusterParametersJson;

    @Column(columnDefinition = "TEXT")
    private String tenantParametersJson;

    @Column(columnDefinition = "TEXT")
    private String systemVariablesJson;

    /**
     * Nothing fills this field automatically; the caller sets it.
     */
    private OffsetDateTime updateTime;
}
