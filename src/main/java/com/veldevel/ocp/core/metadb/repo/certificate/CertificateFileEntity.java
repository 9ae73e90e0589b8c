/*
 * Maps one file of a certificate group: its type, its name, and its stored content. It belongs to
 * its group through the group_id column.
 */
package com.veldevel.ocp.core.metadb.repo.certificate;

import com.veldevel.ocp.core.constant.certificate.FileType;

import jakarta.persistence.Column;
import jakarta.persistence.ConstraintMode;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * One SSL file of a certificate group; the content is stored encrypted (Base64).
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "certificate_file")
public class CertificateFileEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Enumerated(EnumType.STRING)
    private FileType fileType;

    private String fileName;

    /**
     * TEXT rather than the default varchar(255), since encoded certificate and key content is
     * longer.
     */
    @Column(columnDefinition = "TEXT")
    private String content;

    /**
     * Owning side of the link: setting this field writes group_id, while adding to the group's
     * list does not. It is lazy and left out of equals, hashCode and toString, so those never load
     * the group or recurse into its files.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "group_id", foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private CertificateGroupEntity certificateGroup;
}
