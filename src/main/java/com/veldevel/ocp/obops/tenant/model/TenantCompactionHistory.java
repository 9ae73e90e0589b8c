/*
 * Lists a tenant's past major compactions, one CompactionDuration each, under the tenant's ids and
 * name. The outer class has only @Data, so it is filled through setters.
 */
package com.veldevel.ocp.obops.tenant.model;

import com.veldevel.ocp.core.constant.ob.tenant.TenantCompactionResult;
import java.time.OffsetDateTime;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Past major compactions of a tenant.
 */
@Data
public class TenantCompactionHistory {

    private Long tenantId;
    private Long obTenantId;
    private String tenantName;
    private List<CompactionDuration> compactionList;

    /**
     * The builder and the all-args constructor let callers map each history row to a record in one
     * expression.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class CompactionDuration {
        private OffsetDateTime startTime;
        /** Null while the compaction runs. */
        private OffsetDateTime endTime;
        private TenantCompactionResult result;
        private String reason;
        private Long frozenScn;
        private String errorInfo;
    }
}
