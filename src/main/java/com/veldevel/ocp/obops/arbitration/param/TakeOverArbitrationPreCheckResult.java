/*
 * Collects what a take-over pre-check found about a running arbitration service, and gathers
 * errors and warnings through add methods that return this, so calls can be chained.
 */
package com.veldevel.ocp.obops.arbitration.param;

import com.veldevel.ocp.obops.arbitration.model.RelatedCluster;
import com.veldevel.ocp.obops.cluster.param.ObStartupParameters;
import com.veldevel.ocp.obops.tenant.model.ObTenantPreCheckResult.PreCheckResult;
import java.util.ArrayList;
import java.util.List;
import lombok.Data;

/**
 * What was found about an arbitration service to take over, and the errors that prevent it.
 * checkSuccess stays false until the whole check passed.
 */
@Data
public class TakeOverArbitrationPreCheckResult {

    private Long hostId;
    private String ipAddress;
    private Integer svrPort;
    private Integer monitorPort;
    private String version;
    private String installPath;
    private String runPath;
    private String runUser;
    /**
     * Defaults to an empty parameter set rather than null.
     */
    private ObStartupParameters startupParameters = ObStartupParameters.empty();
    private List<RelatedCluster> relatedClusters = new ArrayList<>();
    /**
     * A primitive boolean, so it starts false; addError forces it back to false, and nothing in
     * this class sets it true.
     */
    private boolean checkSuccess;
    private List<PreCheckResult> errorInfos = new ArrayList<>();
    private List<PreCheckResult> warningInfos = new ArrayList<>();

    /**
     * Appends the error and clears checkSuccess, so an error recorded after success was set still
     * fails the check.
     */
    public TakeOverArbitrationPreCheckResult addError(PreCheckResult error) {
        errorInfos.add(error);
        checkSuccess = false;
        return this;
    }

    /**
     * Calls setWarning(true) on the passed object before storing it, so the caller's instance
     * changes too; checkSuccess is left alone, so warnings alone don't fail the check.
     */
    public TakeOverArbitrationPreCheckResult addWarning(PreCheckResult warning) {
        warning.setWarning(true);
        warningInfos.add(warning);
        return this;
    }
}
