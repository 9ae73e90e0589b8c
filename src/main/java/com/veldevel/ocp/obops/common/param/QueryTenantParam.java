/*
 * A filter for tenant queries: a cluster id, a set of tenant ids and a WithRemoteTenant option,
 * all nullable, with a Lombok builder.
 */
package com.veldevel.ocp.obops.common.param;

import com.veldevel.ocp.obops.tenant.param.WithRemoteTenant;
import java.util.Set;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QueryTenantParam {

    private Long clusterId;
    private Set<Long> tenantIdSet;
    private WithRemoteTenant withRemote;
}
