/*
 * JPA entity holding one named config parameter value for a service that is identified by its type
 * and id.
 */
package com.veldevel.ocp.core.metadb.repo.parameter;

import com.veldevel.ocp.core.constant.parameter.ServiceType;

import jakarta.persistence.Column;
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
 * A config parameter of the host agents serving a service (e.g. an ob cluster).
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "config_parameter")
public class ConfigParameterEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Stored as the constant's name, so renaming a ServiceType constant leaves old rows
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    private ServiceType serviceType;

    private Long serviceId;

    private String name;

    /**
     * Mapped to the TEXT column param_value, so long values fit.
     */
    @Column(name = "param_value", columnDefinition = "TEXT")
    private String value;
}
