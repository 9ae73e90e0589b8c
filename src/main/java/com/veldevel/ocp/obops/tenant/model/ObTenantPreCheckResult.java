package com.veldevel.ocp.obops.tenant.model;

import com.veldevel.ocp.obsdk.operator.tenant.model.TenantProtectionMode;
import java.util.ArrayList;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Result of a standby operation pre-check of one tenant: valid unless an error item was added.
 */
@Data
public class ObTenantPreCheckResult {

    private Long tenantId;
    private String name;
    private Long clusterId;
    private String clusterName;
    private boolean valid = true;
    private List<PreCheckResult> checkResults = new ArrayList<>();
    private TenantProtectionMode protectionMode;
    private TenantProtectionMode protectionLevel;
    private String primaryTenantServiceName;
    private BasicTenant primaryTenantInfo;
    private Long syncScn;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class PreCheckResult {
        private String errorCode;
        private String errorMessage;
        private Object[] args;
        /** A warning is shown but does not fail the check. */
        private boolean warning;
    }
}
