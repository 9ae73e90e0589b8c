/*
 * JPA entity for a tag, made of a key and an optional value.
 */
package com.veldevel.ocp.core.metadb.repo.tag;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
@Entity
@Table(name = "tag")
public class TagEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Stored in columns tag_key and tag_value; the key is not null, while the value may be null.
     */
    @Column(name = "tag_key", nullable = false)
    private String key;

    @Column(name = "tag_value")
    private String value;

    /**
     * No annotation fills this field; the caller sets it.
     */
    private OffsetDateTime createTime;
}
