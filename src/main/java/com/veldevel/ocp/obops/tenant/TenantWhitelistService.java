package com.veldevel.ocp.obops.tenant;

import java.util.Optional;

/**
 * The ob_tcp_invited_nodes whitelist of a tenant.
 */
public interface TenantWhitelistService {

    Optional<String> getWhitelist(Long tenantId);

    void modifyWhitelist(Long tenantId, String whitelist);

    void deleteWhitelist(Long tenantId);
}
