/*
 * Install and run paths, run user and clog link path for arbitrationPrepareDirectories.
 */
package com.veldevel.ocp.executor.model.ob.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MakeArbitrationDirRequest {

    private String installPath;
    private String runPath;
    private String runUser;
    private String clogSymbolicLinkPath;
}
