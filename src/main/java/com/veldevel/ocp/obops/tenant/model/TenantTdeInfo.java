package com.veldevel.ocp.obops.tenant.model;

import com.veldevel.ocp.core.constant.ob.tenant.KmsTdeInfoValidateResult;
import com.veldevel.ocp.core.constant.ob.tenant.SecretKeyType;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;
import lombok.Data;

/**
 * Transparent data encryption state of a tenant.
 */
@Data
public class TenantTdeInfo {

    private Long tenantId;
    private Long obTenantId;
    private String tenantName;
    private String obVersion;
    private TenantRole tenantRole;
    private TenantStatus status;
    private SecretKeyType secretKeyType;
    private Boolean tdeEnabled;
    private KmsTdeInfoValidateResult kmsValidType;
    /** The KMS in use; secrets are never filled in. */
    private KmsTdeInfo kmsDescription;
}
