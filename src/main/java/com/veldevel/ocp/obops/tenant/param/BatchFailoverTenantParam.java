package com.veldevel.ocp.obops.tenant.param;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Standbys to fail over at once: items with a service name each, or plain tenant ids.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BatchFailoverTenantParam {

    private List<FailoverTenantItem> failoverTenantItemList;
    private List<Long> tenantIds;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class FailoverTenantItem {
        private Long tenantId;
        private String serviceName;
    }
}
