package com.veldevel.ocp.core.metadb.repo.storage;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.CreationTimestamp;

/**
 * An object kept in the local object storage: its bucket and name.
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "storage_object_meta")
public class ObjectMetaEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String bucketName;

    private String name;

    private Long size;

    /** SHA-256 of the content, hex. */
    private String checksum;

    /** The user who stored it. */
    private Long creatorId;

    @CreationTimestamp
    private OffsetDateTime createTime;
}
