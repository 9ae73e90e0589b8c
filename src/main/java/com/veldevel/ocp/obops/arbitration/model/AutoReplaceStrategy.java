package com.veldevel.ocp.obops.arbitration.model;

import com.veldevel.ocp.core.constant.ob.arbitration.AutoReplaceStrategyType;
import com.veldevel.ocp.core.model.arbitration.ReplaceStrategy;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * When a group replaces the arbitration service of a cluster: after servers have lost it for
 * duration seconds, and (for the unit strategies) when threshold units or percent are affected.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AutoReplaceStrategy {

    private AutoReplaceStrategyType strategyType;
    private Integer duration;
    private Integer threshold;

    public static AutoReplaceStrategy fromDto(ReplaceStrategy dto) {
        return dto == null ? null : new AutoReplaceStrategy(dto.getStrategyType(), dto.getDuration(), dto.getThreshold());
    }
}
