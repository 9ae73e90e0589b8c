/*
 * JPA entity for one metadb setting, stored under a unique property_key.
 */
package com.veldevel.ocp.core.metadb.repo.property;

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

/**
 * A setting stored in the metadb; it overrides the value of the same key in application.properties.
 */
@Data
@Entity
@Table(name = "config_property")
public class ConfigPropertyEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The key is unique and not null at the schema level, so saving a second row with the same key
     * fails.
     */
    @Column(name = "property_key", unique = true, nullable = false)
    private String key;

    @Column(name = "property_value", columnDefinition = "TEXT")
    private String value;

    /**
     * Stored by constant name, either PRIVATE or PUBLIC.
     */
    @Enumerated(EnumType.STRING)
    private VisibleLevel visibleLevel;

    /**
     * No annotation fills this field; the caller sets it.
     */
    private OffsetDateTime updateTime;
}
