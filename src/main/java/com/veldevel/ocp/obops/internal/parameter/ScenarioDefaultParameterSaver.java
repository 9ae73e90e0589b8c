package com.veldevel.ocp.obops.internal.parameter;

import com.veldevel.ocp.common.version.Version;
import com.veldevel.ocp.core.constant.parameter.TemplateMode;
import com.veldevel.ocp.core.util.rpm.RpmParser;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.service.event.RpmExtractListener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Slf4j
@Order(5)
@Component
public class ScenarioDefaultParameterSaver implements RpmExtractListener.RpmContentHandler {

    @Autowired
    private ScenarioParameterService scenarioParameterService;

    /**
     * These paths are both the extraction requests and the keys looked up in extractedFileMap, so
     * they must stay identical in both places.
     */
    private static final String DEFAULT_PARAMETER_JSON = "./home/admin/oceanbase/etc/default_parameter.json";
    private static final String DEFAULT_SYSTEM_VARIABLE_JSON = "./home/admin/oceanbase/etc/default_system_variable.json";
    private static final String STANDALONE_PARAMETER_JSON = "./home/admin/oceanbase/etc/standalone_default_parameter.json";
    private static final String STANDALONE_SYSTEM_VARIABLE_JSON = "./home/admin/oceanbase/etc/standalone_default_system_variable.json";

    @Override
    public boolean isActive(String rpmName) {
        // Non-server packages are rejected before any version is parsed from the name.
        boolean obRpmPackage = RpmParser.isObRpmPackage(rpmName);
        if (!obRpmPackage) {
            return false;
        }
        ObVersion obVersion = RpmParser.getObVersion(rpmName);
        return ge425(obVersion.getShortVersion());
    }

    private boolean ge425(String obVersion) {
        return new Version(obVersion).compareTo(new Version("4.2.5.0")) >= 0;
    }

    @Override
    public List<String> getExtractFiles(String rpmName) {
        // The same four paths are requested for every accepted package; packages that lack some of
        // them are handled later by the existence check.
        return Arrays.asList(DEFAULT_PARAMETER_JSON, DEFAULT_SYSTEM_VARIABLE_JSON,
                STANDALONE_PARAMETER_JSON, STANDALONE_SYSTEM_VARIABLE_JSON);
    }

    @Override
    public void handleExtractedFiles(String rpmName, Map<String, File> extractedFileMap) throws IOException {
        File defaultParameterFile = extractedFileMap.get(DEFAULT_PARAMETER_JSON);
        File defaultSystemVariableFile = extractedFileMap.get(DEFAULT_SYSTEM_VARIABLE_JSON);
        // The distributed pair is handled first and the standalone pair second, each on its own,
        // so a package may yield one template mode, both, or neither.
        saveAsParameterTemplate(defaultParameterFile, defaultSystemVariableFile, rpmName, TemplateMode.DISTRIBUTED_SHARED_NOTHING);
        // This log line runs even when saveAsParameterTemplate skipped the pair.
        log.info("saved ob scenario default parameter, rpmName={}, defaultParameterFile={}, defaultSystemVariableFile={}",
                rpmName, defaultParameterFile, defaultSystemVariableFile);

        File standaloneDefaultParameterFile = extractedFileMap.get(STANDALONE_PARAMETER_JSON);
        File standaloneDefaultSystemVariableFile = extractedFileMap.get(STANDALONE_SYSTEM_VARIABLE_JSON);
        saveAsParameterTemplate(standaloneDefaultParameterFile, standaloneDefaultSystemVariableFile, rpmName, TemplateMode.STANDALONE);
        log.info("saved ob scenario standalone parameter, rpmName={}, standaloneDefaultParameterFile={}, standaloneDefaultSystemVariableFile={}",
                rpmName, standaloneDefaultParameterFile, standaloneDefaultSystemVariableFile);
    }

    private void saveAsParameterTemplate(File defaultParameterFile, File defaultSystemVariableFile, String rpmName, TemplateMode templateMode) throws IOException {
        // A mode is saved only when both of its files are present; a lone parameter file or a lone
        // variable file is ignored.
        if ((defaultParameterFile == null || !defaultParameterFile.exists())
                || (defaultSystemVariableFile == null || !defaultSystemVariableFile.exists())) {
            log.info("Current ob rpm ={} doesn't {} files, skip handle.", rpmName, templateMode);
            return;
        }
        String defaultParameterFileJson = FileUtils.readFileToString(defaultParameterFile, StandardCharsets.UTF_8);
        String defaultSystemVariableFileJson = FileUtils.readFileToString(defaultSystemVariableFile, StandardCharsets.UTF_8);
        // The parser keeps no state, so a fresh instance per call is enough.
        ScenarioDefaultParameterParser parser = new ScenarioDefaultParameterParser();
        List<ScenarioDefaultParameters> scenarioDefaultParametersList = parser.parse(defaultParameterFileJson, defaultSystemVariableFileJson);

        // The version is derived from the RPM name again, as in isActive, and becomes the key the
        // templates are saved under.
        ObVersion obVersion = RpmParser.getObVersion(rpmName);
        scenarioParameterService.saveAsParameterTemplate(obVersion, scenarioDefaultParametersList, templateMode);
    }
}
