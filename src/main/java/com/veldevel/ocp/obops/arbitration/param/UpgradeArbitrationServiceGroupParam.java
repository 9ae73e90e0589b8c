package com.veldevel.ocp.obops.arbitration.param;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UpgradeArbitrationServiceGroupParam {

    /** Target version with build, as in the package name. */
    private String fullVersion;
    private String operatingSystem;
    /** Monitor ports for services whose new version needs one. */
    private List<ArbitrationMonitorPortParam> monitorPortConfigs;
}
