/*
 * Cluster name, paths and task token for cleanObDataFiles and cleanAllObFiles, which both take
 * this same request.
 */
package com.veldevel.ocp.executor.model.ob.request;

import com.veldevel.ocp.executor.model.ob.ObPath;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CleanFilesRequest {

    private String obClusterName;
    private ObPath obPath;
    private String taskToken;
}
