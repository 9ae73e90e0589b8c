/*
 * Applies two JSON maps from the context to the tenant: system variables first, then tenant
 * parameters. Each static helper returns early on an empty map. SetUnknownTypeParamsTask reuses
 * all three helpers. Rollback does nothing, so values already set stay in place.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.common.util.MapUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObSystemVariableMetaEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.parameter.ObParameterService;
import com.veldevel.ocp.obops.parameter.ObSystemVariableService;
import com.veldevel.ocp.obsdk.accessor.variable.model.SetVariableInput;
import com.veldevel.ocp.obsdk.operator.parameter.model.SetObParameter;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * Sets the system variables of SYSTEM_VARIABLE_MAP and the tenant parameters of
 * OB_TENANT_PARAMETER_MAP (JSON name to value) on the tenant (TENANT_ID).
 */
@Slf4j
public class SetObTenantParametersTask implements Subtask {

    @Override
    public String getName() {
        return "Set ob tenant parameters";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context ctx) {
        ObTenantEntity tenant = TenantTaskUtils.tenant(ctx);
        // The order matters: if setting the variables throws, the parameters are never set.
        setVariables(tenant, parse(ctx, ContextKey.SYSTEM_VARIABLE_MAP));
        setParameters(tenant, parse(ctx, ContextKey.OB_TENANT_PARAMETER_MAP));
        return ctx;
    }

    /**
     * Shared with SetUnknownTypeParamsTask. A missing key yields Map.of(), an immutable empty map,
     * so callers get an empty map rather than null.
     */
    static Map<String, String> parse(Context ctx, ContextKey key) {
        String json = ctx.get(key);
        // Example: {"max_connections":"100"} becomes a one-entry map from "max_connections" to
        // "100".
        return json == null ? Map.of() : MapUtils.toMap(json, String.class, String.class);
    }

    static void setVariables(ObTenantEntity tenant, Map<String, String> variables) {
        if (variables.isEmpty()) {
            return;
        }
        ObSystemVariableService service = BeanUtils.getBean(ObSystemVariableService.class);
        String obVersion = tenant.getObCluster().getObVersion();
        // Each variable's value type is looked up in the variable metadata for the cluster's
        // version. A name with no metadata is sent with a null type.
        List<SetVariableInput> inputs = variables.entrySet().stream()
                .map(e -> SetVariableInput.builder().name(e.getKey()).value(e.getValue())
                        .type(service.getVariableInfo(obVersion, e.getKey()).map(ObSystemVariableMetaEntity::getValueType)
                                .map(t -> t.toVariableValueType()).orElse(null))
                        .build())
                .collect(Collectors.toList());
        // All variables are sent in one call on the tenant's metadb id.
        service.setVariables(tenant.getId(), inputs);
        log.info("Set variables {} of tenant {}", variables.keySet(), tenant.getName());
    }

    static void setParameters(ObTenantEntity tenant, Map<String, String> parameters) {
        if (parameters.isEmpty()) {
            return;
        }
        // Each entry is sent as a plain SetObParameter, all in one call.
        BeanUtils.getBean(ObParameterService.class).setTenantParameters(tenant.getId(), parameters.entrySet().stream()
                .map(e -> SetObParameter.plain(e.getKey(), e.getValue())).collect(Collectors.toList()));
        log.info("Set parameters {} of tenant {}", parameters.keySet(), tenant.getName());
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {
    }
}
