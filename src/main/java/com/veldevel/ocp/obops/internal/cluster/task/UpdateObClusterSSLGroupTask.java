/*
 * Sets the certificate group a cluster's metadata points to, or clears it, and can restore the
 * earlier group on rollback. run stores the current group id in the context under a private key
 * before writing the new one. rollback reads that key and writes the stored id back, or writes
 * null when no id was stored.
 */
package com.veldevel.ocp.obops.internal.cluster.task;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

/**
 * Updates ob cluster certificate group
 */
@Slf4j
public class UpdateObClusterSSLGroupTask implements Subtask {

    /**
     * run writes this key only when the cluster already had a group, so rollback treats a missing
     * key as "no earlier group".
     */
    private static final String OLD_CERTIFICATE_GROUP_ID_KEY = "old_certificate_group_id";

    @Override
    public String getName() {
        return "Update ob cluster ssl group";
    }
    
    @Override
    public int getDefaultTimeout() {
        return 120;
    }

    @Override
    public Context run(Context ctx) {
        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.CLUSTER_ID);
        // A group id of 0 means the binding is cleared; it is turned into null below.
        Long certificateGroupId = ContextUtils.getContextLongValue(ctx, ContextKey.CERTIFICATE_GROUP_ID);
        
        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        if (cluster.getCertificateGroup() != null) {
            ctx.putLong(OLD_CERTIFICATE_GROUP_ID_KEY, cluster.getCertificateGroup().getId());
        }
        
        // For example, CERTIFICATE_GROUP_ID 0 stores null and 7 stores 7. The log line prints the
        // raw id, so 0 appears there.
        clusterDaoManager.updateClusterCertificateGroup(clusterId, certificateGroupId == 0L ? null : certificateGroupId);
        log.info("Update cluster {} certificate group to {} success", cluster.getName(), certificateGroupId);
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        String oldGroupId = ctx.get(OLD_CERTIFICATE_GROUP_ID_KEY);
        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.CLUSTER_ID);
        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
        // A missing or empty key means the cluster had no group before run, so writing null puts
        // back that state.
        if (StringUtils.isEmpty(oldGroupId)) {
            log.info("Update cluster {} certificate group to null", clusterId);
            clusterDaoManager.updateClusterCertificateGroup(clusterId, null);
        } else {
            log.info("Update cluster {} certificate group to {}", clusterId, oldGroupId);
            clusterDaoManager.updateClusterCertificateGroup(clusterId, Long.parseLong(oldGroupId));
        }
        return ctx;
    }

    @Override
    public void cancel() {}

}
