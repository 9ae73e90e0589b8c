package com.veldevel.ocp.obops.internal.parameter;

import com.veldevel.ocp.core.constant.ob.tenant.ObScenario;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The default cluster parameters, tenant parameters and system variables a server package ships
 * for one scenario.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ScenarioDefaultParameters {

    private ObScenario scenario;
    private List<Parameter> obClusterParameters;
    private List<Parameter> obTenantParameters;
    private List<Parameter> systemVariables;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Parameter {
        private String name;
        private Object value;
    }
}
