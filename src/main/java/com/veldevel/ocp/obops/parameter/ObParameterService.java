/*
 * Reads cluster and tenant parameter values through the system operator and writes them through
 * the user operator. Tenant calls first turn the meta tenant id into the tenant's cluster id, ob
 * tenant id and name. Read values are reduced by toValue to distinct non-null values. Metadata
 * storage, version association and lookup all go through MetaVersions with the PARAMETER meta
 * type.
 */
package com.veldevel.ocp.obops.parameter;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObMetaVersionEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObParameterMetaEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObMetaVersionRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObParameterMetaRepository;
import com.veldevel.ocp.obops.parameter.model.ObParameterValue;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObParameter;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObTenantParameter;
import com.veldevel.ocp.obsdk.operator.parameter.model.ObParameterScope;
import com.veldevel.ocp.obsdk.operator.parameter.model.SetObParameter;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Cluster and tenant parameters of the ob cluster (read as the system user, written as the logged-in
 * user), and the parameter metadata read from server packages.
 */
@Slf4j
@Service
public class ObParameterService {

    @Autowired
    private SystemObOperatorFactory systemObOperatorFactory;
    @Autowired
    private UserObOperatorFactory userObOperatorFactory;
    @Autowired
    private TenantDaoManager tenantDaoManager;
    @Autowired
    private ObParameterMetaRepository parameterMetaRepository;
    @Autowired
    private ObMetaVersionRepository metaVersionRepository;

    public Optional<ObParameterValue> getClusterParameter(Long clusterId, String name) {
        // Builds a system operator for the cluster and delegates to the overload that takes an
        // operator.
        return getClusterParameter(systemObOperatorFactory.createParameterOperator(clusterId), name);
    }

    /** The distinct values of the parameter over the servers; empty when the cluster has no such parameter. */
    public Optional<ObParameterValue> getClusterParameter(ParameterOperator operator, String name) {
        // Callers that already hold an operator, such as a user operator, can pass it in here.
        return toValue(name, operator.getClusterParameter(name).stream().map(ObParameter::getValue).collect(Collectors.toList()));
    }

    /** A hidden (underscore) cluster parameter; it is read like any other when named exactly. */
    public Optional<ObParameterValue> getHiddenClusterParameter(Long clusterId, String name) {
        // A hidden name needs no special handling here; the call is the same as
        // getClusterParameter.
        return getClusterParameter(clusterId, name);
    }

    public Optional<ObParameterValue> getTenantParameter(Long tenantId, String name) {
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        // The lookup uses the tenant's cluster and its ob tenant id and is filtered by parameter
        // name.
        List<ObTenantParameter> parameters = systemObOperatorFactory.createParameterOperator(tenant.getClusterId())
                .listTenantParameters(tenant.getObTenantId(), name);
        return toValue(name, parameters.stream().map(ObTenantParameter::getValue).collect(Collectors.toList()));
    }

    public void setClusterParameters(Long clusterId, List<SetObParameter> parameters) {
        ParameterOperator operator = userObOperatorFactory.createParameterOperator(clusterId);
        for (SetObParameter parameter : parameters) {
            log.info("set cluster parameter, clusterId={}, name={}", clusterId, parameter.getName());
            // Unlike ClusterParameterService.batchUpdateParameters, no old value is read and no
            // change record is saved.
            operator.setClusterParameter(parameter.getName(), parameter.getValue());
        }
    }

    public void setTenantParameters(Long tenantId, List<SetObParameter> parameters) {
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        ParameterOperator operator = userObOperatorFactory.createParameterOperator(tenant.getClusterId());
        for (SetObParameter parameter : parameters) {
            log.info("set tenant parameter, tenant={}, name={}", tenant.getName(), parameter.getName());
            // A new SetObParameter is built with the tenant's name, so the tenant is addressed by
            // name and only the name and value of the input are used.
            operator.setTenantParameter(SetObParameter.builder().name(parameter.getName())
                    .value(parameter.getValue()).tenant(tenant.getName()).build());
        }
    }

    /** Hidden parameters start with an underscore. */
    public boolean isHiddenParameter(String name) {
        // Null returns false.
        return name != null && name.startsWith("_");
    }

    /** The metadata of the parameter in that ob version (full or short); the newest known if unmatched. */
    public Optional<ObParameterMetaEntity> getParameterInfo(String name, ObParameterScope scope, String obVersion) {
        // A null scope on either side matches. For example, asking for TENANT scope keeps TENANT
        // rows and rows without a scope and drops CLUSTER rows.
        List<ObParameterMetaEntity> candidates = parameterMetaRepository.findByName(name).stream()
                .filter(m -> scope == null || m.getScope() == null || m.getScope() == scope)
                .collect(Collectors.toList());
        // pick tries the exact version, then the same short version, and otherwise returns the
        // candidate with the highest id.
        return MetaVersions.pick(metaVersionRepository, ObMetaVersionEntity.PARAMETER, candidates,
                ObParameterMetaEntity::getId, obVersion);
    }

    /** Stores the rows not stored yet and returns all of them with their ids, in input order. */
    @Transactional
    public List<ObParameterMetaEntity> saveObParameterMeta(List<ObParameterMetaEntity> metas) {
        // A row whose content matches a stored row of the same name, ids aside, gets that row's id
        // instead of a new insert.
        return MetaVersions.upsert(metas, ObParameterMetaEntity::getName, parameterMetaRepository::findByNameIn,
                MetaVersions::sameContent, parameterMetaRepository::saveAll);
    }

    /** Makes exactly these metadata rows the parameters of the version. */
    @Transactional
    public void saveObParameterMetaVersionAssociation(String obVersion, List<Long> metaIds) {
        // The version's existing PARAMETER links are deleted before the distinct ids are saved, so
        // the version ends up linked to exactly these rows.
        MetaVersions.associate(metaVersionRepository, ObMetaVersionEntity.PARAMETER, obVersion, metaIds);
    }

    private static Optional<ObParameterValue> toValue(String name, List<String> values) {
        // Example: values a, null, a give [a].
        List<String> distinct = values.stream().filter(Objects::nonNull).distinct().collect(Collectors.toList());
        // Emptiness is tested on the raw list, so rows whose values are all null still give a
        // present value with an empty list.
        return values.isEmpty() ? Optional.empty() : Optional.of(new ObParameterValue(name, distinct));
    }
}
