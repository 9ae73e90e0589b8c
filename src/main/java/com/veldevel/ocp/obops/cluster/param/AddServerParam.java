/*
 * Requests adding servers, given by id, to one zone, with the package operating system and startup
 * parameters to use.
 */
package com.veldevel.ocp.obops.cluster.param;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AddServerParam {

    private String zoneName;
    private List<Long> servers;
    private String packageOperatingSystem;
    @Builder.Default
    private ObStartupParameters startupParameters = ObStartupParameters.empty();
}
