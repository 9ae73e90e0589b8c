package com.veldevel.ocp.obsdk.connector;

import com.veldevel.ocp.obsdk.exception.ConnectorInitFailedException;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

/**
 * Keeps one connector per login (address, cluster, tenant, user, password). A new login connects
 * at once; a cached one is checked again only when asked.
 */
@Slf4j
public final class ObConnectors {

    private static final Map<ConnectProperties, ObConnectTemplate> CONNECTORS = new ConcurrentHashMap<>();

    private ObConnectors() {
    }

    /**
     * @throws ConnectorInitFailedException when the server cannot be reached or refuses the login
     */
    public static ObConnectTemplate getObConnector(ConnectProperties connectProperties, boolean checkConnection) {
        ConnectProperties key = connectProperties.toBuilder().build();
        ObConnectTemplate existing = CONNECTORS.get(key);
        if (existing != null) {
            if (checkConnection) {
                existing.validate();
            }
            return existing;
        }
        return CONNECTORS.computeIfAbsent(key, ObConnectTemplate::new);
    }

    /**
     * Closes and forgets every connector of the tenant, e.g. after the tenant was renamed.
     */
    public static void invalidate(String clusterName, String tenantName) {
        CONNECTORS.entrySet().removeIf(entry -> {
            ConnectProperties p = entry.getKey();
            boolean match = Objects.equals(p.getClusterName(), clusterName) && Objects.equals(p.getTenantName(), tenantName);
            if (match) {
                log.info("invalidate connector, cluster={}, tenant={}, user={}", clusterName, tenantName, p.getUsername());
                entry.getValue().close();
            }
            return match;
        });
    }
}
