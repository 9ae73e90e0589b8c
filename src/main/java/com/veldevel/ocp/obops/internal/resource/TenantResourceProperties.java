/*
 * Holds the set of accepted function mapping values, read from a comma-separated property with an
 * eight-value default and rebuilt when the refresh scope reloads the bean.
 */
package com.veldevel.ocp.obops.internal.resource;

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
public class TenantResourceProperties {
    private Set<String> functionMappingValues = Collections.emptySet();

    @Autowired
    public void setFunctionMappingValues(@Value("${ocp.operation.ob.tenant.resource.function-mapping-values:"
            + "COMPACTION_HIGH,HA_HIGH,COMPACTION_MID,HA_MID,COMPACTION_LOW,HA_LOW,DDL,DDL_HIGH"
            + "}") String valuesList) {
        // Splits on commas without trimming, so "DDL, HA_LOW" gives "DDL" and " HA_LOW" with a
        // leading space; repeated values collapse into one set entry.
        functionMappingValues = Sets.newHashSet(valuesList.split(","));
    }
}
