/*
 * Keeps deps_compat.yml copies in the "oceanbase-dep-compat" bucket of local object storage and
 * hands them back by OB version. Files arrive either from ObDepCompatFileSaver through
 * saveObDepCompatFile(File), or as raw string content. getObDepCompatFile looks up by full
 * version. On a miss it searches the package repository for a valid stored OB server rpm with the
 * same short version and build number. It then extracts the file from that rpm, saves it under the
 * same rpm-prefixed name the saver uses, and looks up once more.
 */
package com.veldevel.ocp.obops.internal.cluster;

import com.veldevel.ocp.core.constant.file.FileType;
import com.veldevel.ocp.core.metadb.repo.compute.softwarepackage.SoftwarePackageMetaEntity;
import com.veldevel.ocp.core.metadb.repo.compute.softwarepackage.SoftwarePackageMetaRepository;
import com.veldevel.ocp.core.metadb.repo.storage.BucketType;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.util.rpm.RpmContentUtils;
import com.veldevel.ocp.core.util.rpm.RpmParser;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.obops.cluster.ObDepCompatService;
import com.veldevel.ocp.storage.object.ObjectStorageService;
import com.veldevel.ocp.storage.object.model.ObjectStorageMeta;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ObDepCompatServiceImpl implements ObDepCompatService {

    private static final String OB_DEP_COMPAT_BUCKET_NAME = "oceanbase-dep-compat";
    /**
     * Must match the path ObDepCompatFileSaver extracts, so both routes read the same entry from
     * the rpm.
     */
    private static final String DEPS_COMPAT_FILE_IN_RPM = "./home/admin/oceanbase/etc/deps_compat.yml";

    @Autowired
    private ObjectStorageService localObjectStorageService;
    @Autowired
    private SoftwarePackageMetaRepository softwarePackageMetaRepository;
    @Autowired
    private PropertyManager propertyManager;

    @Override
    public void saveObDepCompatFile(File file) {
        // Callers pass a copy already named "<rpm name>.deps_compat.yml"; the 200L argument is
        // passed through unchanged.
        localObjectStorageService.putOrReplaceObject(200L, OB_DEP_COMPAT_BUCKET_NAME, file);
    }


    public void saveObDepCompatFile(String fileName, String content) {
        // The length given to storage is the UTF-8 byte count, not the character count; for
        // example, "é" is one character but two bytes.
        byte[] contentBytes = content.getBytes(StandardCharsets.UTF_8);
        ByteArrayInputStream in = new ByteArrayInputStream(contentBytes);
        localObjectStorageService.putInnerObject(OB_DEP_COMPAT_BUCKET_NAME, fileName, contentBytes.length, in);
    }

    /**
     * Matches by name containing the version text and returns the first listed object; an empty
     * listing gives an empty Optional, and with several matches the storage listing order decides.
     */
    public Optional<ObjectStorageMeta> findObDepCompatFileMeta(String obVersion) {
        List<ObjectStorageMeta> objectStorageMetas = localObjectStorageService
                .listAllByBucketAndNameLike(OB_DEP_COMPAT_BUCKET_NAME, obVersion);
        return objectStorageMetas.stream().findFirst();
    }

    /**
     * Returns the stored file for the version, extracting it from an existing rpm first if needed;
     * any failure along the way yields an empty Optional rather than an exception.
     */
    public Optional<File> getObDepCompatFile(ObVersion obVersion) {
        String fullVersion = obVersion.getFullVersion();
        // Fall back to extracting the file from an already uploaded OB rpm
        Optional<ObjectStorageMeta> metaOpt = findObDepCompatFileMeta(fullVersion)
                .or(() -> {
                    log.info("ob dep compat file for version {} not found, try to extract from existing OB rpm",
                            obVersion);
                    tryExtractDepsCompatFromExistingRpm(obVersion);
                    return findObDepCompatFileMeta(fullVersion);
                });

        // Reached when neither the stored copy nor the extraction fallback produced a match.
        if (metaOpt.isEmpty()) {
            log.warn("ob dep compat file for version {} does not exist", obVersion);
            return Optional.empty();
        }

        try {
            // The resource is turned into a local File; an IOException from this step is logged
            // and reported as absent.
            File file = localObjectStorageService
                    .loadObjectAsResource(OB_DEP_COMPAT_BUCKET_NAME, metaOpt.get().getName()).getFile();
            return Optional.of(file);
        } catch (IOException e) {
            log.warn("failed to load ob dep compat file for version {} from object storage, error message: {}",
                    obVersion, e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * All exceptions are caught and logged, so the caller simply sees a second lookup miss instead
     * of a failure.
     */
    private void tryExtractDepsCompatFromExistingRpm(ObVersion obVersion) {
        try {
            String version = obVersion.getShortVersion();
            // The build number is turned into a string because the entity's build number is
            // compared with equals against it.
            String buildNumber = String.valueOf(obVersion.getBuildNumber());
            // Only server install packages in the LOCAL bucket type are considered.
            List<SoftwarePackageMetaEntity> obPackages = softwarePackageMetaRepository.findAllByBucketTypeAndFileType(
                    BucketType.LOCAL.getValue(), FileType.OB_SERVER_INSTALL_PACKAGE);

            // The stored file is looked up by full version, so only a valid OB rpm of that build is
            // taken.
            Optional<String> rpmFileName = obPackages.stream()
                    .filter(entity -> version.equals(entity.getVersion()))
                    .filter(SoftwarePackageMetaEntity::isValid)
                    .filter(entity -> RpmParser.isObRpmPackage(entity.getObjectMeta().getName()))
                    .filter(entity -> buildNumber.equals(entity.getBuildNumber()))
                    .findFirst()
                    .map(entity -> entity.getObjectMeta().getName());

            if (rpmFileName.isEmpty()) {
                log.warn("no OB rpm package found for version {}, skip extract", obVersion);
                return;
            }

            String rpmName = rpmFileName.get();
            log.info("found OB rpm package {}, extracting deps_compat.yml directly", rpmName);

            // Extraction happens synchronously, so its result is already stored when the caller
            // repeats the lookup.
            extractAndSaveDepsCompat(rpmName);

        } catch (Exception e) {
            log.warn("failed to extract deps_compat.yml from existing OB rpm for version {}", obVersion, e);
        }
    }

    private void extractAndSaveDepsCompat(String rpmName) throws IOException {
        // The rpm itself is read from the system package bucket named by PropertyManager, not from
        // the dep-compat bucket.
        File rpmPath = localObjectStorageService.loadObjectAsResource(
                propertyManager.getSysPackageBucket(), rpmName).getFile();

        // The work directory is named per rpm and cleared first, so files left from an earlier run
        // of the same rpm do not remain.
        File workDir = new File("/tmp", "deps_compat_extract_" + rpmName);
        FileUtils.deleteQuietly(workDir);
        FileUtils.forceMkdir(workDir);

        try {
            // Returns the path where the entry should be; its existence is checked separately
            // because a missing entry ends with a warning and no save.
            String extractedPath = RpmContentUtils.extractFile(
                    rpmPath.toString(), DEPS_COMPAT_FILE_IN_RPM, workDir.toString());

            File extractedFile = new File(extractedPath);
            if (!extractedFile.exists()) {
                log.warn("deps_compat.yml not found in rpm {}", rpmName);
                return;
            }

            // Same naming as ObDepCompatFileSaver, so lookups by full version find either route's
            // copy.
            String targetFileName = rpmName + ".deps_compat.yml";
            File targetFile = new File(workDir, targetFileName);
            FileUtils.copyFile(extractedFile, targetFile);

            saveObDepCompatFile(targetFile);
            log.info("successfully extracted and saved deps_compat.yml from rpm {}", rpmName);
        } finally {
            // Removes the whole work directory, including the renamed copy, once saving has
            // returned or failed.
            FileUtils.deleteQuietly(workDir);
        }
    }

}
