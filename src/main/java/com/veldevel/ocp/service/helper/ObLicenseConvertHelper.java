/*
 * Turns a stored license record into its transfer object; a null record gives null.
 */
package com.veldevel.ocp.service.helper;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObLicenseInfoEntity;
import com.veldevel.ocp.obops.cluster.model.ObLicenseInfo;

import java.util.ArrayList;

public class ObLicenseConvertHelper {

    private ObLicenseConvertHelper() {}

    public static ObLicenseInfo convertToDto(ObLicenseInfoEntity entity) {
        if (entity == null) {
            return null;
        }
        // The options go into a new list, and null options become an empty list, so the object
        // never shares the entity's list and never holds null options.
        return ObLicenseInfo.builder()
                .clusterId(entity.getClusterId())
                .options(entity.getOptions() == null ? new ArrayList<>() : new ArrayList<>(entity.getOptions()))
                .importTime(entity.getImportTime())
                .build();
    }
}
