/*
 * Stores oceanbase_upgrade_dep.yml copies in the "oceanbase-upgrade-dep" bucket of local object
 * storage and loads them by OB version. Files come either from ObUpgradeDepFileSaver, already
 * named after their rpm, or as string content. Lookup matches object names containing the full
 * version string. Unlike the dep-compat service, a miss has no fallback to extracting the file
 * from a stored rpm.
 */
package com.veldevel.ocp.obops.internal.cluster;

import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.storage.object.ObjectStorageService;
import com.veldevel.ocp.storage.object.model.ObjectStorageMeta;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ObUpgradeDepService {

    private static final String OB_UPGRADE_DEP_BUCKET_NAME = "oceanbase-upgrade-dep";

    @Autowired
    private ObjectStorageService localObjectStorageService;

    public void saveObUpgradeDepFile(File file) {
        // The 200L argument is passed through unchanged; the file's own name is what version
        // lookups later match against.
        localObjectStorageService.putOrReplaceObject(200L, OB_UPGRADE_DEP_BUCKET_NAME, file);
    }

    public void saveObUpgradeDepFile(String fileName, String content) {
        // The length passed to storage is the UTF-8 byte count of the content, which can exceed
        // its character count.
        byte[] contentBytes = content.getBytes(StandardCharsets.UTF_8);
        ByteArrayInputStream in = new ByteArrayInputStream(contentBytes);
        localObjectStorageService.putInnerObject(OB_UPGRADE_DEP_BUCKET_NAME, fileName, contentBytes.length, in);
    }

    /**
     * Picks the first object whose name contains the version text; with several matches the
     * storage listing order decides, and none gives an empty Optional.
     */
    public Optional<ObjectStorageMeta> findObUpgradeDepFileMeta(String obVersion) {
        List<ObjectStorageMeta> objectStorageMetas = localObjectStorageService
                .listAllByBucketAndNameLike(OB_UPGRADE_DEP_BUCKET_NAME, obVersion);
        return objectStorageMetas.stream().findFirst();
    }

    /**
     * Resolves the version to its full form, finds the matching object and returns it as a local
     * File. A missing object or an IOException while loading both yield an empty Optional.
     */
    public Optional<File> getObUpgradeDepFile(ObVersion obVersion) {
        Optional<ObjectStorageMeta> objectStorageMetaOptional = findObUpgradeDepFileMeta(obVersion.getFullVersion());
        if (!objectStorageMetaOptional.isPresent()) {
            log.warn("ob upgrade dep file for version {} does not exist", obVersion);
            return Optional.empty();
        }
        ObjectStorageMeta objectStorageMeta = objectStorageMetaOptional.get();
        try {
            File file = localObjectStorageService.loadObjectAsResource(OB_UPGRADE_DEP_BUCKET_NAME,
                    objectStorageMeta.getName()).getFile();
            return Optional.of(file);
        } catch (IOException e) {
            log.warn("failed to load ob upgrade dep file for version {} from object storage, error message: {}",
                    obVersion, e.getMessage());
        }
        return Optional.empty();
    }

}
