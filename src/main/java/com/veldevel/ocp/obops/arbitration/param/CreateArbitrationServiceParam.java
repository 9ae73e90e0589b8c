package com.veldevel.ocp.obops.arbitration.param;

import com.veldevel.ocp.obops.cluster.param.ObStartupParameters;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request to install and start an arbitration service on a host.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateArbitrationServiceParam {

    private Long hostId;
    /** The observer rpm to install; its version is the service's version. */
    private String rpmName;
    private Integer svrPort;
    private Integer monitorPort;
    private String installPath;
    private String runPath;
    private String runUser;
    /** Directory the clog directory is linked to, if set. */
    private String clogSymbolicLinkPath;
    private String description;
    @Builder.Default
    private ObStartupParameters startupParameters = ObStartupParameters.empty();
}
