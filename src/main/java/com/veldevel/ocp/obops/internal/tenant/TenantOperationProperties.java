/*
 * Holds tenant-operation settings read from Spring properties under RefreshScope: variables
 * ignored when creating a tenant, variables carried into the create statement, and the whitelist
 * and small-unit flags.
 */
package com.veldevel.ocp.obops.internal.tenant;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Component;

@Getter
@Component
@RefreshScope
public class TenantOperationProperties {

    /**
     * These names stay in the ignored set whatever the property holds.
     */
    private static final Set<String> DEFAULT_CREATE_TENANT_IGNORED_VARIABLES = Sets.newHashSet(
            "ob_tcp_invited_nodes",
            "ob_compatibility_mode");

    /**
     * The field initializer shares the static set until the setter below replaces it with a copy.
     */
    private Set<String> createTenantIgnoredVariables = DEFAULT_CREATE_TENANT_IGNORED_VARIABLES;

    private Set<String> createTenantStatementVariables = Collections.emptySet();

    @Value("${ocp.operation.ob.tenant.whitelist.attach-default-whitelist:true}")
    private boolean attachDefaultWhitelist = true;

    @Value("${ocp.operation.ob.tenant.allow-small-unit:false}")
    private boolean allowSmallUnit;

    @Autowired
    public void setCreateTenantIgnoredVariables(
            @Value("${ocp.operation.ob.tenant.create-tenant-ignored-variables:}") String valuesList) {
        // A new set is built so that adding configured names never changes the shared defaults;
        // for example, "a,b" gives the two defaults plus a and b.
        this.createTenantIgnoredVariables = Sets.newHashSet(DEFAULT_CREATE_TENANT_IGNORED_VARIABLES);
        createTenantIgnoredVariables.addAll(Sets.newHashSet(valuesList.split(",")));
    }

    @Autowired
    public void setCreateTenantStatementVariables(
            @Value("${ocp.operation.ob.tenant.create-tenant-statement-variables:"
                    + "lower_case_table_names,"
                    + "ob_compatibility_control}") String valuesList) {
        // Configured names replace the set rather than merge with it; with the property unset, the
        // default gives lower_case_table_names and ob_compatibility_control.
        this.createTenantStatementVariables = Sets.newHashSet(valuesList.split(","));
    }
}
