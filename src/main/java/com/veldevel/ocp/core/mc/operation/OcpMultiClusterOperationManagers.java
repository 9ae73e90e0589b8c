/*
 * Hands out the manager beans of this process after checking which platform cluster the caller
 * asked for. Each getter resolves a target and passes it to at: the leader, the leader or else the
 * current cluster, or a platform cluster given as an object or an id. at lets the call through
 * only when the target is the current platform cluster, then returns the local bean. So the leader
 * getters work only on the leader itself, and the prefer-leader getters always end on the current
 * cluster.
 */
package com.veldevel.ocp.core.mc.operation;

import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.mc.management.model.OcpCluster;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.service.obproxy.ObproxyDaoManager;

/**
 * Clients of the multi-cluster records and of the metadb of a platform cluster, by platform
 * cluster. The records live in the metadb of the leader; this process serves the metadb of the
 * current platform cluster only, so a platform cluster other than the current one can't be
 * reached (an exception says so) and "prefer leader" falls back to the current one.
 */
public final class OcpMultiClusterOperationManagers {

    private OcpMultiClusterOperationManagers() {
    }

    public static McObClusterOperationManager getLeaderMcObClusterOperationManager() {
        return at(leader(), McObClusterOperationManager.class);
    }

    public static McObClusterOperationManager getMcObClusterOperationManager(OcpCluster ocpCluster) {
        return at(ocpCluster, McObClusterOperationManager.class);
    }

    public static McObClusterOperationManager getMcObClusterOperationManagerPreferLeader() {
        return at(preferLeader(), McObClusterOperationManager.class);
    }

    public static McObProxyClusterOperationManager getMcObProxyClusterOperationManagerPreferLeader() {
        return at(preferLeader(), McObProxyClusterOperationManager.class);
    }

    public static McObTenantOperationManager getLeaderMcObTenantOperationManager() {
        return at(leader(), McObTenantOperationManager.class);
    }

    public static McObTenantOperationManager getMcObTenantOperationManagerPreferLeader() {
        return at(preferLeader(), McObTenantOperationManager.class);
    }

    public static McObTenantOperationManager tryGetMcObTenantOperationManager() {
        return at(preferLeader(), McObTenantOperationManager.class);
    }

    public static McSequenceOperationManager getMcSequenceOperationManager(OcpCluster ocpCluster) {
        return at(ocpCluster, McSequenceOperationManager.class);
    }

    public static ObClusterOperationManager getObClusterOperationManager(OcpCluster ocpCluster) {
        return at(ocpCluster, ObClusterOperationManager.class);
    }

    public static ObClusterOperationManager getObClusterOperationManager(Long ocpClusterId) {
        return at(byId(ocpClusterId), ObClusterOperationManager.class);
    }

    public static IamOperationManager getIamOperationManager(OcpCluster ocpCluster) {
        return at(ocpCluster, IamOperationManager.class);
    }

    public static IamOperationManager getIamOperationManager(Long ocpClusterId) {
        return at(byId(ocpClusterId), IamOperationManager.class);
    }

    public static ObTenantOperationManager getObTenantOperationManager(Long ocpClusterId) {
        return at(byId(ocpClusterId), ObTenantOperationManager.class);
    }

    public static ObproxyDaoManager getObproxyDaoManager(Long ocpClusterId) {
        return at(byId(ocpClusterId), ObproxyDaoManager.class);
    }

    private static OcpClusterManager manager() {
        return BeanUtils.getBean(OcpClusterManager.class);
    }

    private static OcpCluster leader() {
        OcpCluster leader = manager().getLeaderOcpCluster();
        // Reports a missing leader row here, separately from the unreachable case that at reports
        // when the leader is another platform cluster.
        ExceptionUtils.unExpected(leader != null, "can not find leader ocp cluster");
        return leader;
    }

    private static OcpCluster preferLeader() {
        OcpCluster leader = manager().getLeaderOcpCluster();
        // Keeps the leader only when it is this platform cluster; any other leader, or none, falls
        // back to the current one, so at accepts this target.
        return isCurrent(leader) ? leader : manager().getCurrentOcpCluster();
    }

    private static OcpCluster byId(Long ocpClusterId) {
        OcpCluster ocpCluster = manager().getOcpCluster(ocpClusterId);
        // A null id also lands here, because getOcpCluster returns null for it without querying.
        ExceptionUtils.unExpected(ocpCluster != null, "ocp cluster not found", "id=" + ocpClusterId);
        return ocpCluster;
    }

    private static boolean isCurrent(OcpCluster ocpCluster) {
        // Compares ids with equals, so the record need not be the same object as the cached one;
        // the current cluster is registered here if it was not yet.
        return ocpCluster != null && ocpCluster.getId().equals(manager().getCurrentOcpClusterId());
    }

    private static <T> T at(OcpCluster ocpCluster, Class<T> type) {
        ExceptionUtils.unExpected(ocpCluster != null, "ocp cluster not found");
        // Rejects any other platform cluster, naming its id and address, instead of answering for
        // it from this process's metadb.
        ExceptionUtils.unExpected(isCurrent(ocpCluster), "ocp cluster can not be reached",
                String.format("id=%s, address=%s: this instance serves only its own platform cluster",
                        ocpCluster.getId(), ocpCluster.getAddress()));
        // Reached only for the current platform cluster, so the bean returned is the one in this
        // Spring context.
        return BeanUtils.getBean(type);
    }
}
