/*
 * One key and value pair of agent configuration, sent in a list by updateAgentConfig.
 */
package com.veldevel.ocp.executor.model.agent;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ConfigItem {

    private String key;
    private String value;
}
