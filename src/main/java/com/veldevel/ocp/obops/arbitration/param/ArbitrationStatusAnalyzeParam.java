/*
 * Carries free-text content for analyzeArbitrationServiceStatus, which takes the service id
 * separately.
 */
package com.veldevel.ocp.obops.arbitration.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ArbitrationStatusAnalyzeParam {

    private String content;
}
