/*
 * Handles server install packages for the RPM extraction listener. It names two JSON files to
 * extract, then parses each one, stores its metadata, and links the saved ids to the package's
 * full version. The two paths it returns from getExtractFiles are also the keys it looks up in the
 * extracted file map. Each file is processed on its own, and a missing file is logged and skipped
 * without stopping the other. Spring's @Order places this handler among the other content handler
 * beans.
 */
package com.veldevel.ocp.obops.internal.parameter;

import com.veldevel.ocp.core.constant.file.FileType;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObParameterMetaEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObSystemVariableMetaEntity;
import com.veldevel.ocp.core.util.rpm.RpmPackageInfo;
import com.veldevel.ocp.core.util.rpm.RpmParser;
import com.veldevel.ocp.obops.parameter.ObParameterService;
import com.veldevel.ocp.obops.parameter.ObSystemVariableService;
import com.veldevel.ocp.service.event.RpmExtractListener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Order(4)
public class ObParameterMetaSaver implements RpmExtractListener.RpmContentHandler {
    private static final String OB_PARAMETER_META_JSON_FILE_FORMAT =
            "./home/admin/oceanbase/etc/ob_all_available_parameters.json";
    private static final String OB_SYSTEM_VARIABLES_JSON_FILE_FORMAT =
            "./home/admin/oceanbase/etc/ob_system_variable_init.json";
    @Autowired
    private ObParameterService obParameterService;
    @Autowired
    private ObSystemVariableService obSystemVariableService;

    @Override
    public boolean isActive(String rpmName) {
        // Only names that parse as an RPM and have the server install package type are accepted. A
        // name that fails to parse is rejected rather than throwing.
        Optional<RpmPackageInfo> rpmPackageInfo = RpmParser.parseOptional(rpmName);
        return rpmPackageInfo.isPresent()
                && FileType.OB_SERVER_INSTALL_PACKAGE.equals(rpmPackageInfo.get().getType());
    }

    @Override
    public List<String> getExtractFiles(String rpmName) {
        Optional<RpmPackageInfo> rpmPackageInfo = RpmParser.parseOptional(rpmName);
        if (!rpmPackageInfo.isPresent()) {
            return Collections.emptyList();
        }
        // Both paths are always requested together; whether each file was actually present is
        // checked later in the process methods.
        return Arrays.asList(OB_PARAMETER_META_JSON_FILE_FORMAT, OB_SYSTEM_VARIABLES_JSON_FILE_FORMAT);
    }

    @Override
    public void handleExtractedFiles(String rpmName, Map<String, File> extractedFileMap) throws IOException {
        Optional<RpmPackageInfo> rpmPackageInfo = RpmParser.parseOptional(rpmName);
        String fullVersion = rpmPackageInfo.get().getFullVersion();

        processParameterMeta(rpmName, fullVersion, extractedFileMap);

        processSystemVariablesMeta(rpmName, fullVersion, extractedFileMap);

    }

    private void processParameterMeta(String rpmName, String fullVersion, Map<String, File> extractedFileMap)
            throws IOException {
        // Returns null when the package did not contain this path, which isValidFile then rejects.
        File parameterFile = extractedFileMap.get(OB_PARAMETER_META_JSON_FILE_FORMAT);
        if (!isValidFile(parameterFile)) {
            log.info("Current ob rpm ={} doesn't file={}, skip handle.", rpmName, OB_PARAMETER_META_JSON_FILE_FORMAT);
            return;
        }
        String parameterJson = FileUtils.readFileToString(parameterFile, StandardCharsets.UTF_8);
        List<ObParameterMetaEntity> parameterMetaList = DefaulMetaInfoParser.parseObParameterDefaultMeta(parameterJson,
                rpmName);
        // Ids are taken from the entities the service returns, not from the parsed list, so the
        // version association uses the stored records.
        List<ObParameterMetaEntity> savedParameterMetaList =
                obParameterService.saveObParameterMeta(parameterMetaList);
        List<Long> parameterMetaIds = savedParameterMetaList.stream()
                .map(ObParameterMetaEntity::getId)
                .collect(Collectors.toList());
        // Links every saved parameter meta id to this package's full version string.
        obParameterService.saveObParameterMetaVersionAssociation(fullVersion, parameterMetaIds);
    }

    private void processSystemVariablesMeta(String rpmName, String fullVersion, Map<String, File> extractedFileMap)
            throws IOException {
        File systemVariablesFile = extractedFileMap.get(OB_SYSTEM_VARIABLES_JSON_FILE_FORMAT);
        if (!isValidFile(systemVariablesFile)) {
            log.info("Current ob rpm ={} doesn't file={}, skip handle.", rpmName,
                    OB_SYSTEM_VARIABLES_JSON_FILE_FORMAT);
            return;
        }
        String systemVariablesJson = FileUtils.readFileToString(systemVariablesFile, StandardCharsets.UTF_8);
        List<ObSystemVariableMetaEntity> systemVariableMetaList =
                DefaulMetaInfoParser.parseObSystemVariableDefaultMeta(systemVariablesJson, rpmName);
        List<ObSystemVariableMetaEntity> savedSystemVariableMetaList =
                obSystemVariableService.saveObSystemVariableMeta(systemVariableMetaList);
        List<Long> systemVariableMetaIds = savedSystemVariableMetaList.stream()
                .map(ObSystemVariableMetaEntity::getId)
                .collect(Collectors.toList());
        // Links every saved system variable meta id to the same full version, mirroring the
        // parameter step.
        obSystemVariableService.saveObSystemVariableMetaVersionAssociation(fullVersion, systemVariableMetaIds);
    }

    private boolean isValidFile(File file) {
        // Rejects a path that is absent from the map as well as a file that no longer exists on
        // disk.
        return file != null && file.exists();
    }
}
