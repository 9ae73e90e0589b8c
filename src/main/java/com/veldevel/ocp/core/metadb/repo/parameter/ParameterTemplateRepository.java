/*
 * Repository for parameter templates. The lookup returns empty when no template matches the
 * version, mode and scenario, and throws when more than one row matches.
 */
package com.veldevel.ocp.core.metadb.repo.parameter;

import com.veldevel.ocp.core.constant.ob.tenant.ObScenario;
import com.veldevel.ocp.core.constant.parameter.TemplateMode;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ParameterTemplateRepository extends JpaRepository<ParameterTemplateEntity, Long> {

    Optional<ParameterTemplateEntity> findByObVersionAndTemplateModeAndScenario(String obVersion,
            TemplateMode templateMode, ObScenario scenario);
}
