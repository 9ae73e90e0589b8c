/*
 * Keeps a tenant's user whitelist in the metadb through the whitelist group manager, and writes
 * the combined real whitelist into the tenant's variable through a per-tenant variable accessor.
 * Reads prefer the stored copy and fall back to deriving it from the live variable. Each step logs
 * a TenantWhitelistStatus entry with the values it computed.
 */
package com.veldevel.ocp.obops.internal.tenant;

import com.veldevel.ocp.obops.internal.tenant.util.ObWhitelistUtils;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.TenantWhitelistService;
import com.veldevel.ocp.obsdk.accessor.VariableAccessor;
import com.veldevel.ocp.obsdk.accessor.variable.model.ObTenantVariable;
import com.veldevel.ocp.obsdk.accessor.variable.model.SetVariableInput;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The real whitelist is the tenant's ob_tcp_invited_nodes. It is the user whitelist (kept in the
 * metadb) plus, when attach-default-whitelist is on, the default whitelist (observer localhost and
 * the platform's own servers), so the platform never locks itself out.
 */
@Slf4j
@Service
public class TenantWhitelistServiceImpl implements TenantWhitelistService {

    static final String WHITELIST_VARIABLE = "ob_tcp_invited_nodes";

    @Autowired
    private TenantDaoManager tenantDaoManager;

    @Autowired
    private ObAccessorFactory obAccessorFactory;

    @Autowired
    private ObWhitelistGroupManager obWhitelistGroupManager;

    @Autowired
    private TenantOperationProperties tenantOperationProperties;

    /**
     * The user whitelist: the stored one, else the real whitelist minus the default one.
     */
    @Override
    public Optional<String> getWhitelist(Long tenantId) {
        Optional<String> stored = obWhitelistGroupManager.getTenantWhitelist(tenantId);
        if (stored.isPresent()) {
            return stored;
        }
        // Reached only when nothing is stored. The lookup throws NotFoundException for an unknown
        // tenant before the cluster is queried.
        tenantDaoManager.nullSafeGetTenant(tenantId);
        Optional<String> real = variables(tenantId).showVariables(List.of(WHITELIST_VARIABLE)).stream()
                .findFirst().map(ObTenantVariable::getValue);
        // When the variable query returns no row, the result is empty rather than an empty
        // whitelist.
        if (real.isEmpty()) {
            return Optional.empty();
        }
        String defaultWhitelist = defaultWhitelist();
        // Subtracting the default entries leaves only what the user added, so those default
        // entries are not handed back as user entries.
        String user = ObWhitelistUtils.subtract(real.get(), defaultWhitelist);
        TenantWhitelistStatus.USER_WHITELIST_CALCULATED.log(tenantId, real.get(), defaultWhitelist, user);
        return Optional.of(user);
    }

    @Override
    public void modifyWhitelist(Long tenantId, String whitelist) {
        tenantDaoManager.nullSafeGetTenant(tenantId);
        // The user input is first run through combine on its own. That result is both stored and
        // merged with the default whitelist.
        String user = ObWhitelistUtils.combine(whitelist, null);
        String defaultWhitelist = defaultWhitelist();
        String real = ObWhitelistUtils.combine(user, defaultWhitelist);
        TenantWhitelistStatus.REAL_WHITELIST_CALCULATED.log(tenantId, user, defaultWhitelist, real);
        // The variable is set before the metadb copy is written, so if setting it fails, the
        // stored user whitelist stays as it was.
        variables(tenantId).setVariables(List.of(SetVariableInput.builder().name(WHITELIST_VARIABLE).value(real)
                .type(SetVariableInput.ValueType.STRING).build()));
        TenantWhitelistStatus.REAL_WHITELIST_MODIFIED.log(tenantId, real);
        obWhitelistGroupManager.createOrUpdateTenantWhitelist(tenantId, user);
        TenantWhitelistStatus.USER_WHITELIST_UPDATED.log(tenantId, user);
    }

    @Override
    public void deleteWhitelist(Long tenantId) {
        // Deletes only the stored user whitelist and leaves the tenant's variable untouched, so
        // later reads derive the whitelist from the live variable.
        obWhitelistGroupManager.deleteTenantWhitelist(tenantId);
        TenantWhitelistStatus.USER_WHITELIST_DELETED.log(tenantId);
    }

    private String defaultWhitelist() {
        // The group manager's default whitelist is read only when the attach-default-whitelist
        // property is on.
        return tenantOperationProperties.isAttachDefaultWhitelist() ? obWhitelistGroupManager.getDefaultWhitelist() : "";
    }

    private VariableAccessor variables(Long tenantId) {
        return obAccessorFactory.createObAccessor(tenantId).variable();
    }
}
