package com.veldevel.ocp.obops.internal.arbitration.group.checker;

import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.model.arbitration.ObServerArbitrationRecord;
import com.veldevel.ocp.core.model.arbitration.ReplaceStrategy;

import java.util.List;

/**
 * Decides, per strategy type, which clusters need their arbitration service replaced.
 */
public interface ReplaceStrategyChecker {

    /**
     * Check servers arbitration status and get the ob clusters which
     * requires replace according to the strategy.
     *
     * @param servers observer arbitration statuses
     *
     * @return list of ob cluster which requires replace
     */
    List<ObClusterEntity> checkAndGetReplaceClusters(List<ObServerArbitrationRecord> servers);

    /**
     * Builds a new checker bound to the given strategy and clusters. A strategy type without a
     * case here throws IllegalArgumentException carrying that type.
     */
    static ReplaceStrategyChecker getInstance(ReplaceStrategy strategy, List<ObClusterEntity> obClusters) {
        switch (strategy.getStrategyType()) {
            case DEFAULT:
                return new DefaultStrategyChecker(strategy, obClusters);
            case UNIT_COUNT:
                return new UnitCountStrategyChecker(strategy, obClusters);
            case UNIT_PERCENTAGE:
                return new UnitPercentageStrategyChecker(strategy, obClusters);
            default:
                throw new IllegalArgumentException(ErrorCodes.COMMON_ILLEGAL_ARGUMENT, strategy.getStrategyType());
        }
    }
}
