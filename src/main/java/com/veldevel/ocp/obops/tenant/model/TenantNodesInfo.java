package com.veldevel.ocp.obops.tenant.model;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Zones, IDCs and regions a tenant is placed in.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TenantNodesInfo {

    private List<Node> zoneList;
    private List<Node> idcList;
    private List<Node> regionList;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Node {
        private Long id;
        private String name;
        /** A zone of the first primary zone tier. */
        private Boolean primary;
    }
}
