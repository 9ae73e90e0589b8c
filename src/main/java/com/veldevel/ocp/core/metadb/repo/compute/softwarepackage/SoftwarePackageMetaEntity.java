/*
 * A JPA entity for table software_package_meta: the fields parsed from a package, its storage
 * bucket type, a validity flag and a many-to-one link to the ObjectMetaEntity holding the stored
 * file.
 */
package com.veldevel.ocp.core.metadb.repo.compute.softwarepackage;

import com.veldevel.ocp.core.constant.file.FileType;
import com.veldevel.ocp.core.metadb.repo.storage.ObjectMetaEntity;

import jakarta.persistence.ConstraintMode;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.hibernate.annotations.CreationTimestamp;

/**
 * A software package (e.g. an observer rpm) kept in object storage, with what was parsed from it.
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "software_package_meta")
public class SoftwarePackageMetaEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    /**
     * Stored as the enum constant's name, so renaming a FileType constant breaks existing rows.
     */
    @Enumerated(EnumType.STRING)
    private FileType fileType;

    /**
     * The value of the BucketType the object is stored in.
     */
    private String bucketType;

    private String version;

    private String buildNumber;

    private String architecture;

    private String operatingSystem;

    /**
     * Two of the repository's lookups return only rows with this set.
     */
    private boolean valid;

    /**
     * Set by Hibernate when the row is first inserted.
     */
    @CreationTimestamp
    private OffsetDateTime createTime;

    /**
     * No database foreign key is created for object_id, and the object is kept out of toString,
     * equals and hashCode.
     */
    @ManyToOne
    @JoinColumn(name = "object_id", foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private ObjectMetaEntity objectMeta;
}
