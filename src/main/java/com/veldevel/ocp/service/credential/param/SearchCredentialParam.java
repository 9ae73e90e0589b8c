package com.veldevel.ocp.service.credential.param;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Which stored credentials to list: by target type, and cluster, tenant and user when set.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SearchCredentialParam {

    private AccessTargetType targetType;
    private String clusterName;
    private String tenantName;
    private String username;

    /** Logins to a tenant; every user when username is null. */
    public static SearchCredentialParam ob(String clusterName, String tenantName, String username) {
        return new SearchCredentialParam(AccessTargetType.OB, clusterName, tenantName, username);
    }

    public static SearchCredentialParam keystore(String clusterName, String tenantName) {
        return new SearchCredentialParam(AccessTargetType.KEYSTORE, clusterName, tenantName, null);
    }
}
