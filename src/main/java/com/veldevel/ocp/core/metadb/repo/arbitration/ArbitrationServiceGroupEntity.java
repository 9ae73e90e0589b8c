/*
 * Maps an arbitration service group: its name, whether automatic replacement is on and the
 * strategy it uses, the version its services share, and the timestamps Hibernate keeps. The group
 * holds no collection of its services; they point to it through their own group field. Equality
 * uses the id alone.
 */
package com.veldevel.ocp.core.metadb.repo.arbitration;

import com.veldevel.ocp.core.metadb.repo.converter.JsonConverters;
import com.veldevel.ocp.core.model.arbitration.ReplaceStrategy;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

@Data
@NoArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@Entity
@Table(name = "arbitration_service_group")
public class ArbitrationServiceGroupEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @EqualsAndHashCode.Include
    private Long id;

    private String name;

    /**
     * Boxed, so a row may hold null, which is distinct from false.
     */
    private Boolean autoReplaceEnabled;

    /**
     * The whole strategy object is kept as one JSON value in a TEXT column through its converter.
     */
    @Convert(converter = JsonConverters.ReplaceStrategyJson.class)
    @Column(columnDefinition = "TEXT")
    private ReplaceStrategy autoReplaceStrategy;

    /**
     * The version shared by the services of the group.
     */
    private String version;

    private String description;

    @CreationTimestamp
    private OffsetDateTime createTime;

    @UpdateTimestamp
    private OffsetDateTime updateTime;
}
