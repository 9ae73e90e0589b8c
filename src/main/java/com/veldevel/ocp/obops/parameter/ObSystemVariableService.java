/*
 * Handles system variable metadata the same way ObParameterService handles parameter metadata,
 * through MetaVersions with the SYSTEM_VARIABLE meta type, and sets tenant variables through the
 * tenant's accessor. Unlike parameter lookup, the metadata lookup has no scope filter.
 */
package com.veldevel.ocp.obops.parameter;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObMetaVersionEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObSystemVariableMetaEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObMetaVersionRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObSystemVariableMetaRepository;
import com.veldevel.ocp.obsdk.accessor.variable.model.SetVariableInput;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;
import java.util.List;
import java.util.Optional;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Tenant system variables and the variable metadata read from server packages. */
@Slf4j
@Service
public class ObSystemVariableService {

    @Autowired
    private ObAccessorFactory obAccessorFactory;
    @Autowired
    private ObSystemVariableMetaRepository variableMetaRepository;
    @Autowired
    private ObMetaVersionRepository metaVersionRepository;

    /** The metadata of the variable in that ob version (full or short); the newest known if unmatched. */
    public Optional<ObSystemVariableMetaEntity> getVariableInfo(String obVersion, String name) {
        // The arguments are ordered version first, then name, the reverse of getParameterInfo.
        // Every row with that name is a candidate.
        return MetaVersions.pick(metaVersionRepository, ObMetaVersionEntity.SYSTEM_VARIABLE,
                variableMetaRepository.findByName(name), ObSystemVariableMetaEntity::getId, obVersion);
    }

    /** Sets global variables of the tenant, as the logged-in user. */
    public void setVariables(Long tenantId, List<SetVariableInput> variables) {
        // Only the variable names are logged, not their values.
        log.info("set system variables of tenant {}: {}", tenantId,
                variables.stream().map(SetVariableInput::getName).toList());
        // The accessor is created from the meta tenant id alone, with no cluster lookup in this
        // class.
        obAccessorFactory.createObAccessor(tenantId).variable().setVariables(variables);
    }

    @Transactional
    public List<ObSystemVariableMetaEntity> saveObSystemVariableMeta(List<ObSystemVariableMetaEntity> metas) {
        // Rows matching a stored row of the same name, ids aside, reuse that row's id, and the
        // result is in input order.
        return MetaVersions.upsert(metas, ObSystemVariableMetaEntity::getName, variableMetaRepository::findByNameIn,
                MetaVersions::sameContent, variableMetaRepository::saveAll);
    }

    @Transactional
    public void saveObSystemVariableMetaVersionAssociation(String obVersion, List<Long> metaIds) {
        // Deletes the version's SYSTEM_VARIABLE links and then saves the distinct ids, so only
        // these rows stay associated.
        MetaVersions.associate(metaVersionRepository, ObMetaVersionEntity.SYSTEM_VARIABLE, obVersion, metaIds);
    }
}
