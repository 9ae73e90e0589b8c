package com.veldevel.ocp.obops.internal.parameter;

import com.veldevel.ocp.core.constant.ob.tenant.ObSystemVariableType;
import com.veldevel.ocp.core.constant.ob.tenant.TenantParameterType;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObParameterMetaEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObSystemVariableMetaEntity;
import com.veldevel.ocp.obops.parameter.ObParameterService;
import com.veldevel.ocp.obops.parameter.ObSystemVariableService;
import com.veldevel.ocp.obops.parameter.TenantParameterService;
import com.veldevel.ocp.obops.parameter.model.tenant.TenantParameter;
import com.veldevel.ocp.obops.parameter.model.tenant.TenantParameterInfo;
import com.veldevel.ocp.obops.parameter.param.TenantParameterParam;
import com.veldevel.ocp.obsdk.accessor.ObAccessor;
import com.veldevel.ocp.obsdk.accessor.variable.model.ObTenantVariable;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObParameter;
import com.veldevel.ocp.obsdk.operator.parameter.model.ObParameterScope;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Tenant parameters and system variables of a tenant, and the typing of the ones given when a
 * tenant is created, from the metadata of the ob version.
 */
@Slf4j
@Service
public class TenantParameterServiceImpl implements TenantParameterService {

    @Autowired
    private ObAccessorFactory obAccessorFactory;
    @Autowired
    private ObParameterService obParameterService;
    @Autowired
    private ObSystemVariableService obSystemVariableService;

    /**
     * Tenant-scope parameters (one entry per name) followed by the global system variables.
     */
    @Override
    public List<TenantParameter> listTenantParameter(Long tenantId) {
        ObAccessor accessor = obAccessorFactory.createObAccessor(tenantId);
        Map<String, TenantParameter> parameters = new LinkedHashMap<>();
        for (ObParameter parameter : accessor.parameter().listParametersLike("%")) {
            if (ObParameterScope.TENANT.name().equalsIgnoreCase(parameter.getScope())) {
                parameters.putIfAbsent(parameter.getName(), new TenantParameter(parameter.getName(),
                        TenantParameterType.OB_TENANT_PARAMETER, parameter.getValue()));
            }
        }
        List<TenantParameter> result = new ArrayList<>(parameters.values());
        for (ObTenantVariable variable : accessor.variable().listVariables()) {
            result.add(new TenantParameter(variable.getName(), TenantParameterType.OB_SYSTEM_VARIABLE,
                    variable.getValue()));
        }
        return result;
    }

    /**
     * A tenant parameter if the version knows one of that name, else a system variable; a name
     * known as neither gives an info with only the name.
     */
    @Override
    public TenantParameterInfo getTenantParameterInfo(String name, String obVersion) {
        Optional<ObParameterMetaEntity> parameter =
                obParameterService.getParameterInfo(name, ObParameterScope.TENANT, obVersion);
        if (parameter.isPresent()) {
            return TenantParameterInfo.builder().name(name).parameterType(TenantParameterType.OB_TENANT_PARAMETER)
                    .readonly(parameter.get().getReadonly()).build();
        }
        return obSystemVariableService.getVariableInfo(obVersion, name)
                .map(v -> TenantParameterInfo.builder().name(name).parameterType(TenantParameterType.OB_SYSTEM_VARIABLE)
                        .compatibleType(v.getCompatibleType()).readonly(v.getIsReadonly()).build())
                .orElseGet(() -> TenantParameterInfo.builder().name(name).build());
    }

    /**
     * Sets the type of each given parameter that the version knows; unknown ones keep theirs.
     */
    public void setTypeForCreateTenantParameters(List<TenantParameterParam> parameters, String obVersion) {
        for (TenantParameterParam parameter : parameters) {
            TenantParameterType type = getTenantParameterInfo(parameter.getName(), obVersion).getParameterType();
            if (type != null) {
                parameter.setParameterType(type);
            }
        }
    }

    /**
     * Writes boolean system variables in the form SET GLOBAL takes from a quoted value: ON or OFF
     * (true/1/on and false/0/off, any case).
     */
    public void fixCreateTenantParameters(String obVersion, List<TenantParameterParam> parameters) {
        for (TenantParameterParam parameter : parameters) {
            if (parameter.getParameterType() != TenantParameterType.OB_SYSTEM_VARIABLE || parameter.getValue() == null) {
                continue;
            }
            boolean bool = obSystemVariableService.getVariableInfo(obVersion, parameter.getName())
                    .map(ObSystemVariableMetaEntity::getValueType).filter(t -> t == ObSystemVariableType.BOOL)
                    .isPresent();
            String value = parameter.getValue().trim();
            if (bool && StringUtils.equalsAnyIgnoreCase(value, "true", "1", "on")) {
                parameter.setValue("ON");
            } else if (bool && StringUtils.equalsAnyIgnoreCase(value, "false", "0", "off")) {
                parameter.setValue("OFF");
            }
        }
    }
}
