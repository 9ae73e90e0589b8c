/*
 * JPA entity that links a tag to one resource by plain ids, with the resource's kind stored by
 * enum name.
 */
package com.veldevel.ocp.core.metadb.repo.tag;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
@Entity
@Table(name = "tag_resource_mapping")
public class TagResourceMappingEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long tagId;

    private Long resourceId;

    @Enumerated(EnumType.STRING)
    private TagResourceType resourceType;

    /**
     * Nothing fills this field automatically; the caller sets it.
     */
    private OffsetDateTime createTime;
}
