/*
 * Sorts untyped names into tenant parameters and system variables by looking each one up in the
 * metadata for the cluster's version, then applies both groups through SetObTenantParametersTask.
 * Every name is classified before anything is set, so an unknown name stops the task with nothing
 * applied. Rollback does nothing.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.parameter.ObParameterService;
import com.veldevel.ocp.obops.parameter.ObSystemVariableService;
import com.veldevel.ocp.obsdk.operator.parameter.model.ObParameterScope;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * Sets the values of UNKNOWN_TYPE_PARAM_MAP, given without a type: a name known as a tenant
 * parameter of the cluster's version is set as one, else a known system variable as a variable;
 * an unknown name fails.
 */
@Slf4j
public class SetUnknownTypeParamsTask implements Subtask {

    @Override
    public String getName() {
        return "Set unknown type params";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context ctx) {
        Map<String, String> params = SetObTenantParametersTask.parse(ctx, ContextKey.UNKNOWN_TYPE_PARAM_MAP);
        // An empty or missing map returns before the tenant or any service is looked up.
        if (params.isEmpty()) {
            return ctx;
        }
        ObTenantEntity tenant = TenantTaskUtils.tenant(ctx);
        String obVersion = tenant.getObCluster().getObVersion();
        ObParameterService parameterService = BeanUtils.getBean(ObParameterService.class);
        ObSystemVariableService variableService = BeanUtils.getBean(ObSystemVariableService.class);
        // LinkedHashMap keeps the parsed order within each group.
        Map<String, String> parameters = new LinkedHashMap<>();
        Map<String, String> variables = new LinkedHashMap<>();
        params.forEach((name, value) -> {
            // The parameter lookup comes first, so a name known both as a tenant parameter and as
            // a variable is set as a parameter.
            if (parameterService.getParameterInfo(name, ObParameterScope.TENANT, obVersion).isPresent()) {
                parameters.put(name, value);
            } else {
                // Throws on the first name that is neither a tenant parameter nor a variable, so
                // later names are not even checked.
                ExceptionUtils.illegalArgs(variableService.getVariableInfo(obVersion, name).isPresent(),
                        ErrorCodes.OB_TENANT_PARAMETER_NOT_FOUND, name);
                variables.put(name, value);
            }
        });
        // Variables are set before parameters; a failure here leaves the parameters unset.
        SetObTenantParametersTask.setVariables(tenant, variables);
        SetObTenantParametersTask.setParameters(tenant, parameters);
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {
    }
}
