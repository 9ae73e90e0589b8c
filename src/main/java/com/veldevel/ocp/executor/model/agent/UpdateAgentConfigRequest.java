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
public class UpdateAgentConfigRequest {

    private List<ConfigItem> configItems;
    /** true: these items replace the whole managed config; false: merged into it */
    private boolean replaceAll;
}
