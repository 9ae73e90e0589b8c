/*
 * Picks up the deps_compat.yml file that the rpm extract listener pulls out of an uploaded OB
 * server rpm and stores it through ObDepCompatService. handleExtractedFile stops early if the file
 * is missing, the rpm name cannot be parsed, or the version is below the minimum. Otherwise it
 * tries to parse and validate the YAML for logging, copies the file under an rpm-prefixed name and
 * saves that copy.
 */
package com.veldevel.ocp.obops.internal.cluster;

import com.veldevel.ocp.core.model.ob.ObDepCompatConfigFile;
import com.veldevel.ocp.core.util.ObDepCompatYamlParser;
import com.veldevel.ocp.core.util.rpm.RpmPackageInfo;
import com.veldevel.ocp.core.util.rpm.RpmParser;
import com.veldevel.ocp.obops.cluster.ObDepCompatService;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.event.RpmExtractListener;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Slf4j
@Order(3)
@Component
public class ObDepCompatFileSaver extends RpmExtractListener.SingleFileRpmContentHandler {

    /**
     * Path of the file inside the rpm, relative to the rpm root; the base handler extracts exactly
     * this entry.
     */
    private static final String DEPS_COMPAT_FILE_PATH = "./home/admin/oceanbase/etc/deps_compat.yml";
    /**
     * Packages older than this version are ignored by handleExtractedFile.
     */
    private static final String MIN_SUPPORTED_VERSION = "4.3.5.1";

    @Autowired
    private ObDepCompatService obDepCompatService;
    @Autowired
    private ObDepCompatYamlParser yamlParser;

    @Override
    public boolean isActive(String rpmName) {
        return RpmParser.isObRpmPackage(rpmName);
    }

    @Override
    protected String getExtractFile() {
        return DEPS_COMPAT_FILE_PATH;
    }

    @Override
    protected void handleExtractedFile(String rpmName, File file) throws IOException {
        if (!file.exists()) {
            log.info("deps_compat.yml file not found in rpm: {}, skip processing", rpmName);
            return;
        }

        // The version used for the minimum check comes from the rpm name itself; a name RpmParser
        // cannot parse ends processing with a warning.
        Optional<RpmPackageInfo> rpmPackageInfoOptional = RpmParser.parseOptional(rpmName);
        if (rpmPackageInfoOptional.isEmpty()) {
            log.warn("Failed to parse rpm package info for: {}", rpmName);
            return;
        }

        RpmPackageInfo rpmPackageInfo = rpmPackageInfoOptional.get();
        String version = rpmPackageInfo.getVersion();

        if (ObSdkUtils.versionBefore(version, MIN_SUPPORTED_VERSION)) {
            log.info("Version {} is before {}, skip processing deps_compat.yml for rpm: {}",
                    version, MIN_SUPPORTED_VERSION, rpmName);
            return;
        }

        // A parse failure is only logged; the file is still saved below
        try {
            ObDepCompatConfigFile config = yamlParser.parseDepsCompatFile(file);
            // A config that parses but fails validation ends processing here without saving,
            // whereas a thrown exception falls through to the save.
            if (!yamlParser.validateConfig(config)) {
                log.warn("Invalid deps_compat.yml configuration in rpm: {}", rpmName);
                return;
            }
            log.info("Parsed deps_compat.yml successfully, version: {}, java jar: {}",
                    config.getVersion(), config.getJava().getJar());
        } catch (Exception e) {
            log.warn("Failed to parse deps_compat.yml in rpm: {}, error: {}", rpmName, e.getMessage());
        }

        // For example, "oceanbase-x.rpm" with "deps_compat.yml" gives
        // "oceanbase-x.rpm.deps_compat.yml", so the stored name carries the rpm's version text
        // that later lookups match on.
        String targetFileName = getObDepCompatObjectStorageFileName(rpmName, file.getName());
        // The renamed copy is written next to the extracted file.
        File fileCopy = new File(file.getParentFile(), targetFileName);
        FileUtils.copyFile(file, fileCopy);
        obDepCompatService.saveObDepCompatFile(fileCopy);

        log.info("saved ob dep compat file, rpmName={}, version={}, fileName={}",
                rpmName, rpmPackageInfo.getFullVersion(), fileCopy.getName());
    }

    /**
     * Joins the two names with a dot; ObDepCompatServiceImpl builds the same pattern when it
     * extracts the file itself.
     */
    private String getObDepCompatObjectStorageFileName(String rpmName, String configFileName) {
        return rpmName + "." + configFileName;
    }

}
