/*
 * Picks up oceanbase_upgrade_dep.yml, extracted by the rpm extract listener from each OB server
 * rpm, and stores it through ObUpgradeDepService. The file is copied beside itself under the rpm
 * name plus "." plus its own name, then saved. Unlike ObDepCompatFileSaver, it runs no existence,
 * version or content checks before saving.
 */
package com.veldevel.ocp.obops.internal.cluster;

import com.veldevel.ocp.core.util.rpm.RpmParser;
import com.veldevel.ocp.service.event.RpmExtractListener;

import java.io.File;
import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Slf4j
@Order(2)
@Component
public class ObUpgradeDepFileSaver extends RpmExtractListener.SingleFileRpmContentHandler {

    /**
     * Path of the entry inside the rpm, relative to the rpm root.
     */
    private static final String UPGRADE_DEP_FILE_PATH = "./home/admin/oceanbase/etc/oceanbase_upgrade_dep.yml";

    @Autowired
    private ObUpgradeDepService obUpgradeDepService;

    @Override
    public boolean isActive(String rpmName) {
        return RpmParser.isObRpmPackage(rpmName);
    }

    @Override
    protected String getExtractFile() {
        return UPGRADE_DEP_FILE_PATH;
    }

    @Override
    protected void handleExtractedFile(String rpmName, File file) throws IOException {
        // For example, "oceanbase-x.rpm" becomes "oceanbase-x.rpm.oceanbase_upgrade_dep.yml", so
        // ObUpgradeDepService can later find it by the version text in the name.
        String targetFileName = getObUpgradeDepObjectStorageFileName(rpmName, file.getName());
        File fileCopy = new File(file.getParentFile(), targetFileName);
        FileUtils.copyFile(file, fileCopy);
        obUpgradeDepService.saveObUpgradeDepFile(fileCopy);

        log.info("saved ob upgrade dep file, rpmName={}, fileName={}", rpmName, fileCopy.getName());
    }

    private String getObUpgradeDepObjectStorageFileName(String rpmName, String configFileName) {
        return rpmName + "." + configFileName;
    }

}
