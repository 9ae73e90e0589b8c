/*
 * Carries the user's question text for a cluster status analysis.
 */
package com.veldevel.ocp.obops.cluster.param;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ObClusterStatusAnalyzeParam {

    private String content;
}
