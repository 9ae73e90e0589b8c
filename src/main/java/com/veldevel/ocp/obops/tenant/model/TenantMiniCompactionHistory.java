package com.veldevel.ocp.obops.tenant.model;

import java.time.OffsetDateTime;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Minor (mini) compactions of a tenant, merged into non-overlapping intervals.
 */
@Data
public class TenantMiniCompactionHistory {

    private Long tenantId;
    private Long obTenantId;
    private String tenantName;
    private List<MiniCompactionDuration> miniCompactionList;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class MiniCompactionDuration {
        private OffsetDateTime startTime;
        private OffsetDateTime endTime;
        private Long dataSize;
        private Long totalRows;

        /** An interval that any record widens: it starts at MAX and ends at the MIN instance. */
        public static MiniCompactionDuration empty() {
            return new MiniCompactionDuration(OffsetDateTime.MAX, OffsetDateTime.MIN, 0L, 0L);
        }
    }
}
