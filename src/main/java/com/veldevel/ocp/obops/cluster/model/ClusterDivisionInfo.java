/*
 * Holds an int split count, which defaults to 0, and three string-keyed maps of Long values.
 */
package com.veldevel.ocp.obops.cluster.model;

import java.util.Map;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ClusterDivisionInfo {

    private int splitNum;
    private Map<String, Long> autoTableTypeMap;
    private Map<String, Long> autoTableStoreMap;
    private Map<String, Long> autoTablePartTypeMap;
}
