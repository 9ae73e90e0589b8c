/*
 * Maps a certificate group with its Hibernate-kept timestamps. Its files are loaded eagerly with
 * it.
 */
package com.veldevel.ocp.core.metadb.repo.certificate;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

/**
 * A set of SSL files (CA, server certificate, private key) used together by a cluster.
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "certificate_group")
public class CertificateGroupEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private String description;

    @CreationTimestamp
    private OffsetDateTime createTime;

    @UpdateTimestamp
    private OffsetDateTime updateTime;

    /**
     * Inverse side of CertificateFileEntity.certificateGroup: the list is loaded with every group,
     * but edits to it are not saved. It is left out of equals, hashCode and toString so those do
     * not loop back through each file's group.
     */
    @OneToMany(mappedBy = "certificateGroup", fetch = FetchType.EAGER)
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private List<CertificateFileEntity> certificateFiles;
}
