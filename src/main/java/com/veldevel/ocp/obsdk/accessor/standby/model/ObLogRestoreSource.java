package com.veldevel.ocp.obsdk.accessor.standby.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The log restore source of a standby tenant.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObLogRestoreSource {

    private Long tenantId;

    private ObLogRestoreType type;

    /** The source as set, e.g. "ip_list=...,user=...,tenant_id=..." or a location URI. */
    private String value;

    /** Replay delay in microseconds; 0 for none. */
    private Long recoveryDelay;

    /** The parsed value for a SERVICE source, null otherwise. */
    private ServiceValue serviceValue;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ServiceValue {

        private List<ObAccessPoint> accessPoint;

        private String username;

        private String tenantName;

        private Long tenantId;

        private Long clusterId;
    }
}
