/*
 * The result of trying to connect to a cluster: one system result and one result per tenant. Each
 * TenantConnectResult is built through a Factory that fixes the connect type, then calls
 * successful or failed.
 */
package com.veldevel.ocp.obops.diag.model;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ClusterConnectResult {

    private Long clusterId;
    private TenantConnectResult system;
    private List<TenantConnectResult> tenants;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TenantConnectResult {

        /** SYSTEM: the platform's system user on the sys tenant; USER: the tenant's super user. */
        private String connectType;
        private Long tenantId;
        private boolean successful;
        private TenantConnectDiagnosis diagnosis;

        /**
         * Fixes connectType to SYSTEM; e.g. system().successful(5L) gives SYSTEM, tenant 5,
         * successful true and no diagnosis.
         */
        public static Factory system() {
            return new Factory("SYSTEM");
        }

        public static Factory user() {
            return new Factory("USER");
        }

        @AllArgsConstructor
        public static class Factory {
            private final String connectType;

            /**
             * On success the diagnosis is always null.
             */
            public TenantConnectResult successful(Long tenantId) {
                return new TenantConnectResult(connectType, tenantId, true, null);
            }

            /**
             * Sets successful to false and stores the diagnosis as given, which may be null.
             */
            public TenantConnectResult failed(Long tenantId, TenantConnectDiagnosis diagnosis) {
                return new TenantConnectResult(connectType, tenantId, false, diagnosis);
            }
        }
    }
}
