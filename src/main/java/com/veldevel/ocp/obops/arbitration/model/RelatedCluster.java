/*
 * Builder-friendly record of one cluster attached to an arbitration service, nesting each tenant
 * with its arbitration state and degraded log stream ids.
 */
package com.veldevel.ocp.obops.arbitration.model;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.tag.model.Tag;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantArbitrationStatus;
import java.util.ArrayList;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An ob cluster served by an arbitration service, with its tenants.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RelatedCluster {

    private Long id;
    private Long obClusterId;
    private String name;
    private ObClusterStatus status;
    private List<Tag> tags;
    @Builder.Default
    private List<RelatedTenant> tenants = new ArrayList<>();

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class RelatedTenant {
        /**
         * As with the cluster, id and obClusterId-style pairs are kept apart: id here and
         * obTenantId are set independently.
         */
        private Long id;
        private Long obTenantId;
        private String name;
        private TenantArbitrationStatus arbitrationStatus;
        /** Log streams running degraded (without arbitration) now. */
        private List<Long> degradedLsIdList;
    }
}
