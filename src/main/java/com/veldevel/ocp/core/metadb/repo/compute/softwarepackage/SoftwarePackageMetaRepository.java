/*
 * Spring Data repository for SoftwarePackageMetaEntity, with derived lookups by bucket and file
 * type, by stored file name, and by package identity.
 */
package com.veldevel.ocp.core.metadb.repo.compute.softwarepackage;

import com.veldevel.ocp.core.constant.file.FileType;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SoftwarePackageMetaRepository extends JpaRepository<SoftwarePackageMetaEntity, Long> {

    List<SoftwarePackageMetaEntity> findAllByBucketTypeAndFileType(String bucketType, FileType fileType);

    /** By the package's file name. */
    List<SoftwarePackageMetaEntity> findByObjectMeta_NameAndValidTrue(String fileName);

    /**
     * Matches every field exactly and skips invalid rows; returns a list, since nothing here makes
     * the combination unique.
     */
    List<SoftwarePackageMetaEntity> findByFileTypeAndNameAndVersionAndBuildNumberAndValidTrue(FileType fileType,
            String name, String version, String buildNumber);
}
