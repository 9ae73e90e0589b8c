/*
 * Makes a cloned tenant's tenant parameters and system variables match the source tenant's current
 * values. run lists both tenants' settings and keeps only names present on both sides that are not
 * hidden and whose current values differ. It then writes the source value onto the clone one entry
 * at a time, sending each entry to the parameter service or the system-variable service according
 * to its type. Failures are collected rather than thrown, so every entry is attempted, and the
 * task fails at the end if any entry could not be set.
 */
package com.veldevel.ocp.obops.internal.tenant.task;

import com.alibaba.druid.util.StringUtils;
import com.veldevel.ocp.core.constant.ob.tenant.TenantParameterType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.internal.parameter.ObSystemVariableUtils;
import com.veldevel.ocp.obops.parameter.ObParameterService;
import com.veldevel.ocp.obops.parameter.ObSystemVariableService;
import com.veldevel.ocp.obops.parameter.TenantParameterService;
import com.veldevel.ocp.obops.parameter.model.tenant.TenantParameter;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.accessor.variable.model.SetVariableInput;
import com.veldevel.ocp.obsdk.operator.parameter.model.SetObParameter;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/*
 * 1. 对比源租户和新租户的参数，
 *    1.1 新租户有源租户没有的参数，不修改；
 *    1.2 源租户有新租户没有的参数，不修改；
 * 2. 我们把源租户有，并且值和克隆租户不相同，并且不是隐藏参数的参数拿出来，然后把新租户的每一个参数设置为源租户的值。
 */
@Slf4j
public class CloneTenantParametersTask implements Subtask {

    @Override
    public String getName() {
        return "Clone tenant parameters";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context ctx) {
        Long sourceTenantId = ContextUtils.getContextLongValue(ctx, ContextKey.SOURCE_TENANT_ID);
        Long clonedTenantId = ContextUtils.getContextLongValue(ctx, ContextKey.TENANT_ID);

        TenantParameterService tenantParameterService = Beans.tenantParameterService();
        List<TenantParameter> sourceTenantParameters = tenantParameterService.listTenantParameter(sourceTenantId);
        // The clone's settings are read after cloning, so they show what the clone already holds
        // before anything is overwritten.
        List<TenantParameter> clonedTenantParameters = tenantParameterService.listTenantParameter(clonedTenantId);
        List<TenantParameter> diffValueParameters = new ArrayList<>();
        // The clone's settings are indexed by name. If a name appears twice, the merge function
        // keeps the first entry and ignores the later one in the comparison.
        Map<String, TenantParameter> clonedTenantParametersMap = clonedTenantParameters.stream().collect(
                Collectors.toMap(TenantParameter::getName, Function.identity(), (a, b) -> a));
        for (TenantParameter parameter : sourceTenantParameters) {
            // Names that only the source has are skipped, as are hidden parameters and hidden
            // variables. Names that only the clone has never enter this loop, so both kinds stay
            // unchanged.
            if (!clonedTenantParametersMap.containsKey(parameter.getName())
                    || isHiddenParameter(parameter)
                    || isHiddenVariable(parameter)) {
                continue;
            }
            String clonedTenantValue = clonedTenantParametersMap.get(parameter.getName()).getCurrentValue();
            String sourceTenantValue = parameter.getCurrentValue();
            // Example: the source holds a parameter at value 10 and the clone holds the same name
            // at 20, so it is queued and later set to 10 on the clone. If both read 10, it is left
            // alone.
            if (!StringUtils.equals(clonedTenantValue, sourceTenantValue)) {
                diffValueParameters.add(parameter);
            }
        }
        log.info("Current parameters will reset on new tenant: {}",
                diffValueParameters.stream().map(TenantParameter::getName).collect(Collectors.toList()));
        List<String> setFailedParameters = new ArrayList<>();
        // Each entry is set inside its own try block, so one failure does not stop the rest. An
        // entry whose type is neither tenant parameter nor system variable is also counted as
        // failed.
        for (TenantParameter parameter : diffValueParameters) {
            try {
                if (TenantParameterType.OB_TENANT_PARAMETER.equals(parameter.getParameterType())) {
                    modifyTenantParam(clonedTenantId, parameter);
                } else if (TenantParameterType.OB_SYSTEM_VARIABLE.equals(parameter.getParameterType())) {
                    modifyTenantVariable(clonedTenantId, parameter);
                } else {
                    log.error("Parameter do not have a valid type: {}", parameter);
                    setFailedParameters.add(parameter.getName());
                }
            } catch (Exception ex) {
                log.error("Set parameter to new tenant failed, parameter={}", parameter, ex);
                setFailedParameters.add(parameter.getName());
            }
        }

        log.info("Modify parameters for new tenant finish, failed parameter name list: {}", setFailedParameters);
        // When any entry failed, the task fails with the parameter-set error code, the clone's
        // tenant id and the failed names. With no failures, the context is returned as it came in.
        ExceptionUtils.require(setFailedParameters.isEmpty(), ErrorCodes.OB_TENANT_PARAMETER_SET_FAILED,
                new Object[] {clonedTenantId, setFailedParameters});
        return ctx;
    }

    /**
     * The parameter service is asked about hidden status only for entries typed as tenant
     * parameters, so system variables never reach it.
     */
    private boolean isHiddenParameter(TenantParameter parameter) {
        return TenantParameterType.OB_TENANT_PARAMETER.equals(parameter.getParameterType())
                && BeanUtils.getBean(ObParameterService.class).isHiddenParameter(parameter.getName());
    }

    /**
     * Only entries typed as system variables are checked against the hidden-variable list.
     */
    private boolean isHiddenVariable(TenantParameter parameter) {
        return TenantParameterType.OB_SYSTEM_VARIABLE.equals(parameter.getParameterType())
                && ObSystemVariableUtils.isHiddenVariable(parameter.getName());
    }

    /**
     * The source's current value is applied to the clone as a single plain parameter assignment.
     */
    private void modifyTenantParam(Long tenantId, TenantParameter parameter) {
        String name = parameter.getName();
        String value = parameter.getCurrentValue();
        log.info("Modify tenant parameter for new tenant: name={}, value={}.", name, value);
        SetObParameter setObParameter = SetObParameter.plain(name, value);
        ObParameterService obParameterService = BeanUtils.getBean(ObParameterService.class);
        obParameterService.setTenantParameters(tenantId, Collections.singletonList(setObParameter));
    }

    /**
     * The variable's value type is looked up in the variable metadata for the clone's cluster OB
     * version. When that lookup finds nothing, the input is sent without a type.
     */
    private void modifyTenantVariable(Long tenantId, TenantParameter parameter) {
        String name = parameter.getName();
        String value = parameter.getCurrentValue();
        log.info("Modify tenant system variable for new tenant: name={}, value={}.", name, value);
        SetVariableInput variableInput = SetVariableInput.builder().name(name).value(value).build();
        ObSystemVariableService obSystemVariableService = BeanUtils.getBean(ObSystemVariableService.class);
        TenantDaoManager tenantDaoManager = Beans.tenantDaoManager();
        ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        String obVersion = tenantEntity.getObCluster().getObVersion();
        obSystemVariableService.getVariableInfo(obVersion, name)
                .ifPresent(paramEntity ->
                        variableInput.setType(paramEntity.getValueType().toVariableValueType()));

        obSystemVariableService.setVariables(tenantId, Collections.singletonList(variableInput));
    }

    @Override
    public Context rollback(Context ctx) {
        // Values already written to the clone are not restored when this step is rolled back.
        log.info("Do nothing when rollback.");
        return ctx;
    }

    @Override
    public void cancel() {

    }

}
