package com.veldevel.ocp.core.metadb.repo.property;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

/**
 * A setting overridden for one object (three levels: global setting, then object type, then one
 * object); a row with an empty target id holds the value for the whole target type.
 */
@Data
@Entity
@Table(name = "hierarchy_property")
public class HierarchyPropertyEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "property_key", nullable = false)
    private String key;

    @Column(name = "property_value", columnDefinition = "TEXT")
    private String value;

    private String targetType;

    private String targetId;

    private OffsetDateTime updateTime;
}
