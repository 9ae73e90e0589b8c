package com.veldevel.ocp.obops.tenant.model;

import com.veldevel.ocp.obsdk.operator.tenant.model.TenantProtectionMode;
import java.util.ArrayList;
import java.util.List;
import lombok.Data;

/**
 * Switchover pre-check of a primary tenant, with one check result per standby.
 */
@Data
public class SwitchoverPreCheckResult {

    private Long tenantId;
    private String name;
    private Long clusterId;
    private String clusterName;
    private boolean valid;
    private List<ObTenantPreCheckResult> standbyCheckResults = new ArrayList<>();
    private TenantProtectionMode protectionMode;
    private TenantProtectionMode protectionLevel;
}
