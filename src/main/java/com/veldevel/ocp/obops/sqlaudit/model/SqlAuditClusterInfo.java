/*
 * A cluster in SQL audit listings: its managed cluster id, its OB cluster id and its name.
 */
package com.veldevel.ocp.obops.sqlaudit.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SqlAuditClusterInfo {

    private Long clusterId;
    private Long obClusterId;
    private String clusterName;
}
