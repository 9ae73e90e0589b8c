/*
 * Turns a pair of JSON documents, one with per-scenario cluster and tenant parameters and one with
 * per-scenario system variables, into one ScenarioDefaultParameters entry per known scenario.
 * parse deserializes both texts into the list-backed holder classes below, checks that neither
 * result is null, and hands them to merge. merge keys everything by ObScenario and then joins the
 * pieces. A scenario found in only one document still produces an entry, with empty lists for the
 * parts it lacks.
 */
package com.veldevel.ocp.obops.internal.parameter;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.constant.ob.tenant.ObScenario;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

@Slf4j
public class ScenarioDefaultParameterParser {

    /**
     * Both JSON texts must deserialize; if either gives null, Validate.notNull throws a
     * NullPointerException carrying the offending text, and nothing is merged.
     */
    public List<ScenarioDefaultParameters> parse(String defaultParameterJson, String defaultSystemVariableJson) {
        DefaultParameterData defaultParameterData = JsonUtils.fromJson(defaultParameterJson, DefaultParameterData.class);
        DefaultSystemVariableData defaultSystemVariableData = JsonUtils.fromJson(defaultSystemVariableJson, DefaultSystemVariableData.class);
        Validate.notNull(defaultParameterData, "invalid defaultParameterJson: %s", defaultParameterJson);
        Validate.notNull(defaultSystemVariableData, "invalid defaultSystemVariableJson: %s", defaultSystemVariableJson);
        return merge(defaultParameterData, defaultSystemVariableData);
    }

    /**
     * Three maps keyed by scenario collect the converted lists, and the set gathers every
     * recognized scenario from both inputs, so the result covers their union. For example,
     * scenarios A and B in the parameter file plus B and C in the variable file yield three
     * entries.
     */
    private List<ScenarioDefaultParameters> merge(DefaultParameterData defaultParameterData, DefaultSystemVariableData defaultSystemVariableData) {
        Set<ObScenario> scenarios = new HashSet<>();
        Map<ObScenario, List<ScenarioDefaultParameters.Parameter>> obClusterParametersMap = new HashMap<>();
        Map<ObScenario, List<ScenarioDefaultParameters.Parameter>> obTenantParametersMap = new HashMap<>();
        Map<ObScenario, List<ScenarioDefaultParameters.Parameter>> systemVariablesMap = new HashMap<>();
        for (ScenarioParameters sps : defaultParameterData) {
            String scenarioName = sps.getScenario();
            // Scenario names that ObScenario.fromValue does not map to a constant are logged and
            // dropped, so unrecognized names never reach the result.
            ObScenario scenario = ObScenario.fromValue(scenarioName);
            if (scenario == null) {
                log.info("ignore unknown scenario: {}", scenarioName);
                continue;
            }
            scenarios.add(scenario);
            // Only name and value are copied; the comment field is discarded. If parameters, or
            // its cluster or tenant list, is absent from the JSON, the getter returns null and
            // this chain throws a NullPointerException.
            List<ScenarioDefaultParameters.Parameter> obClusterParameters = sps.getParameters().getCluster().stream()
                    .map(p -> new ScenarioDefaultParameters.Parameter(p.getName(), p.getValue()))
                    .collect(Collectors.toList());
            List<ScenarioDefaultParameters.Parameter> obTenantParameters = sps.getParameters().getTenant().stream()
                    .map(p -> new ScenarioDefaultParameters.Parameter(p.getName(), p.getValue()))
                    .collect(Collectors.toList());

            // If the same scenario appears twice in the array, the later entry replaces the
            // earlier lists rather than adding to them.
            obClusterParametersMap.put(scenario, obClusterParameters);
            obTenantParametersMap.put(scenario, obTenantParameters);
        }
        for (ScenarioVariables svs : defaultSystemVariableData) {
            String scenarioName = svs.getScenario();
            ObScenario scenario = ObScenario.fromValue(scenarioName);
            if (scenario == null) {
                log.info("ignore unknown scenario: {}", scenarioName);
                continue;
            }
            scenarios.add(scenario);
            // System variables are taken only from the tenant list of each entry.
            List<ScenarioDefaultParameters.Parameter> systemVariables = svs.getVariables().getTenant().stream()
                    .map(p -> new ScenarioDefaultParameters.Parameter(p.getName(), p.getValue()))
                    .collect(Collectors.toList());
            systemVariablesMap.put(scenario, systemVariables);
        }
        // Iteration follows the HashSet, so the order of the returned list is not defined.
        // getOrDefault supplies an empty list for any part a scenario did not define.
        return scenarios.stream().map(scenario -> {
            return ScenarioDefaultParameters.builder()
                    .scenario(scenario)
                    .obClusterParameters(obClusterParametersMap.getOrDefault(scenario, Collections.emptyList()))
                    .obTenantParameters(obTenantParametersMap.getOrDefault(scenario, Collections.emptyList()))
                    .systemVariables(systemVariablesMap.getOrDefault(scenario, Collections.emptyList()))
                    .build();
        }).collect(Collectors.toList());
    }

    /**
     * A named subclass of ArrayList gives the deserializer a concrete element type for a top-level
     * JSON array.
     */
    public static class DefaultParameterData extends ArrayList<ScenarioParameters> {
    }

    @Data
    public static class ScenarioParameters {
        private String scenario;
        private String comment;
        private Parameters parameters;

        @Data
        public static class Parameters {
            private List<Parameter> cluster;
            private List<Parameter> tenant;
        }

        @Data
        public static class Parameter {
            private String name;
            /**
             * Declared as Object so that the JSON value keeps whatever type the deserializer gives
             * it, such as a string or a number.
             */
            private Object value;
            private String comment;
        }
    }


    public static class DefaultSystemVariableData extends ArrayList<ScenarioVariables> {
    }

    @Data
    public static class ScenarioVariables {
        private String scenario;
        private String comment;
        private Variables variables;

        @Data
        public static class Variables {
            /**
             * Read by nothing in merge; only the tenant list feeds the result.
             */
            private List<Variable> cluster;
            private List<Variable> tenant;
        }

        @Data
        public static class Variable {
            private String name;
            private Object value;
            private String comment;
        }
    }
}
