/*
 * Carries the inputs of one replacement analysis as a Lombok data object that callers fill through
 * its builder: the checker, the inactive server records, the arbitration services, the executor
 * and two timeouts in seconds.
 */
package com.veldevel.ocp.obops.internal.arbitration.group;

import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.model.arbitration.ObServerArbitrationRecord;
import com.veldevel.ocp.obops.internal.arbitration.group.checker.ReplaceStrategyChecker;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import lombok.Builder;
import lombok.Data;

/**
 * What one replacement analysis works on. The job leaves the timeouts unset, so they have defaults.
 */
@Data
@Builder
public class AnalyzeDependencies {

    private ReplaceStrategyChecker checker;
    private List<ObServerArbitrationRecord> inactiveServers;
    private List<ArbitrationServiceEntity> arbitrationServices;
    private ThreadPoolExecutor executor;
    @Builder.Default
    private Integer analyzeTimeoutPerClusterSeconds = 60;
    @Builder.Default
    private Integer analyzeTimeoutSeconds = 300;
}
