package com.veldevel.ocp.binlog.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The binlog service of a tenant and the proxy clusters it is reached through.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TenantBinlogService {

    private Long tenantId;
    private List<TenantBinlogServiceObproxyCluster> obproxyClusters;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TenantBinlogServiceObproxyCluster {
        private Long binlogClusterId;
        private Long obproxyClusterId;
    }
}
