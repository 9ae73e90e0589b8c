/*
 * Names the agent modules that activeModules or inactiveModules switch; the same list type serves
 * both calls.
 */
package com.veldevel.ocp.executor.model.agent;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AgentModuleRequest {

    private List<String> modules;
}
