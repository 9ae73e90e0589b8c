package com.veldevel.ocp.core.model.arbitration;

import com.veldevel.ocp.core.constant.ob.arbitration.AutoReplaceStrategyType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * When an arbitration group replaces an arbitration service: duration in seconds, threshold by type.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ReplaceStrategy {

    private AutoReplaceStrategyType strategyType;
    private Integer duration;
    private Integer threshold;
}
