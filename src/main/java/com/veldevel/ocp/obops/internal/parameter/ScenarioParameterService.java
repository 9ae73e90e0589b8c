/*
 * For each scenario's defaults, saveAsParameterTemplate looks up the existing row for the triple
 * of full version, template mode and scenario. It reuses that row or starts a new entity,
 * overwrites every field and saves it. The whole loop runs in one transaction, so a failure part
 * way rolls back the templates already written in that call.
 */
package com.veldevel.ocp.obops.internal.parameter;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.constant.parameter.TemplateMode;
import com.veldevel.ocp.core.metadb.repo.parameter.ParameterTemplateEntity;
import com.veldevel.ocp.core.metadb.repo.parameter.ParameterTemplateRepository;
import com.veldevel.ocp.core.version.ob.ObVersion;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Built-in parameter templates: one per ob version, template mode and scenario, taken from the
 * defaults a server package ships.
 */
@Slf4j
@Service
public class ScenarioParameterService {

    @Autowired
    private ParameterTemplateRepository parameterTemplateRepository;

    /**
     * Saves each scenario's defaults as the built-in template of the version and mode, replacing
     * the one saved before (a package uploaded again).
     */
    @Transactional
    public void saveAsParameterTemplate(ObVersion obVersion, List<ScenarioDefaultParameters> parametersList,
            TemplateMode templateMode) {
        // The full version string is both the lookup key and the stored value, so a later upload
        // of the same version finds these rows.
        String version = obVersion.getFullVersion();
        for (ScenarioDefaultParameters parameters : parametersList) {
            // Reusing the found entity makes save update the row instead of adding a second
            // template for the same triple.
            ParameterTemplateEntity entity = parameterTemplateRepository
                    .findByObVersionAndTemplateModeAndScenario(version, templateMode, parameters.getScenario())
                    .orElseGet(ParameterTemplateEntity::new);
            // The name depends only on the scenario, so templates of different versions or modes
            // share names and are told apart by version and mode.
            entity.setName(parameters.getScenario().name().toLowerCase());
            entity.setObVersion(version);
            entity.setTemplateMode(templateMode);
            entity.setScenario(parameters.getScenario());
            entity.setBuiltIn(true);
            // Each parameter list is stored as a JSON string of name/value pairs.
            entity.setClusterParametersJson(JsonUtils.toJsonString(parameters.getObClusterParameters()));
            entity.setTenantParametersJson(JsonUtils.toJsonString(parameters.getObTenantParameters()));
            entity.setSystemVariablesJson(JsonUtils.toJsonString(parameters.getSystemVariables()));
            entity.setUpdateTime(OffsetDateTime.now());
            parameterTemplateRepository.save(entity);
        }
        // The count is the number of templates written, whether inserted or updated.
        log.info("saved {} built-in parameter templates, obVersion={}, templateMode={}", parametersList.size(),
                version, templateMode);
    }
}
