/*
 * Answers package lookups by file name or by type, name, version and build against the package
 * metadata repository, and always counts only rows marked valid. Each entity found is copied into
 * a SoftwarePackageMeta by toModel. The file name is taken from the linked object row, not from
 * the package row.
 */
package com.veldevel.ocp.storage.softwarepackage;

import com.veldevel.ocp.core.constant.file.FileType;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.softwarepackage.SoftwarePackageMetaEntity;
import com.veldevel.ocp.core.metadb.repo.compute.softwarepackage.SoftwarePackageMetaRepository;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The software packages kept in the object storage; only valid packages count.
 */
@Service
public class SoftwarePackageService {

    @Autowired
    private SoftwarePackageMetaRepository softwarePackageMetaRepository;

    /** Whether a package file of that name is stored. */
    public boolean isPackageExist(String fileName) {
        // True as soon as at least one valid row has that object name, so duplicate valid rows
        // still count as one package.
        return !softwarePackageMetaRepository.findByObjectMeta_NameAndValidTrue(fileName).isEmpty();
    }

    /**
     * Returns the package stored under that file name, or throws NotFoundException with
     * FILE_PACKAGE_NOT_EXIST and the name when no valid row exists.
     */
    public SoftwarePackageMeta nullSafeGetPackageByName(String fileName) {
        // Takes the first valid row the repository returns; when several share the name, which one
        // wins depends on the repository's order.
        return softwarePackageMetaRepository.findByObjectMeta_NameAndValidTrue(fileName).stream().findFirst()
                .map(SoftwarePackageService::toModel)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.FILE_PACKAGE_NOT_EXIST, fileName));
    }

    /** The packages of a type, name, version and build, for every platform stored. */
    public List<SoftwarePackageMeta> listPackage(FileType fileType, String name, String version, String buildNumber) {
        // Yields one model per valid matching row, typically one per architecture and OS; returns
        // an empty list when nothing matches.
        return softwarePackageMetaRepository
                .findByFileTypeAndNameAndVersionAndBuildNumberAndValidTrue(fileType, name, version, buildNumber).stream()
                .map(SoftwarePackageService::toModel).collect(Collectors.toList());
    }

    private static SoftwarePackageMeta toModel(SoftwarePackageMetaEntity e) {
        // The file name is null when the entity has no linked object row; every other field is
        // copied straight from the entity.
        return SoftwarePackageMeta.builder().id(e.getId()).name(e.getName())
                .fileName(e.getObjectMeta() == null ? null : e.getObjectMeta().getName()).fileType(e.getFileType())
                .version(e.getVersion()).buildNumber(e.getBuildNumber()).architecture(e.getArchitecture())
                .operatingSystem(e.getOperatingSystem()).build();
    }
}
