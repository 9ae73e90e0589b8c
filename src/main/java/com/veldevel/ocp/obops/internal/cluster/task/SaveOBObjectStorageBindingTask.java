/*
 * Writes a new credential id and new object storage performance parameters into a cluster's
 * metadata, taken from the task context. Before each write it stores the previous value back into
 * the same context, so rollback can restore it. run reads the cluster id and two optional string
 * inputs. It updates credentialId only when a new id is given, and it rewrites the attributes JSON
 * only when the performance params are not blank. rollback reads the stored old values and writes
 * back each one that run recorded.
 */
package com.veldevel.ocp.obops.internal.cluster.task;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.model.ClusterAttributes;
import com.veldevel.ocp.obops.cluster.model.ObjectStorageRef;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

/**
 * Saves the rotated credential binding to OCP metadata.
 * <p>
 * This task only persists metadata (credentialId, performanceParams).
 */
@Slf4j
public class SaveOBObjectStorageBindingTask implements Subtask {

    /**
     * The first two keys are inputs that run reads. The last two are written by run and read by
     * rollback, so their spellings must match in both methods.
     */
    private static final String CTX_CREDENTIAL_ID = "rotate_credential_id";
    private static final String CTX_PERFORMANCE_PARAMS = "rotate_performance_params";
    private static final String CTX_OLD_CREDENTIAL_ID = "rotate_old_credential_id";
    private static final String CTX_OLD_ATTRIBUTES_JSON = "rotate_old_attributes_json";

    @Override
    public String getName() {
        return "Save OB object storage binding";
    }

    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    @Override
    public Context run(Context ctx) {
        Long clusterId = ctx.getLong(ContextKey.CLUSTER_ID);
        String newCredentialIdStr = ctx.get(CTX_CREDENTIAL_ID);
        // A missing key means the credential is left unchanged. A value that is not a number makes
        // Long.valueOf throw NumberFormatException.
        Long newCredentialId = newCredentialIdStr == null ? null : Long.valueOf(newCredentialIdStr);
        String performanceParams = ctx.get(CTX_PERFORMANCE_PARAMS);

        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);

        // 1) Persist credentialId, remembering the old one for rollback
        if (newCredentialId != null) {
            // If the cluster had no credential id before, no old-value key is stored, and rollback
            // then leaves credentialId as run set it.
            Long oldCredentialId = cluster.getCredentialId();
            if (oldCredentialId != null) {
                ctx.put(CTX_OLD_CREDENTIAL_ID, Long.toString(oldCredentialId));
            }
            clusterDaoManager.updateCredentialId(clusterId, newCredentialId);
            log.info("Update cluster {} credentialId from {} to {}", clusterId, oldCredentialId, newCredentialId);
        }

        // 2) Persist performanceParams into the object storage ref of the cluster attributes
        if (performanceParams != null && !performanceParams.trim().isEmpty()) {
            String oldAttributesJson = cluster.getAttributesJson();
            ClusterAttributes attributes = ClusterAttributes.from(oldAttributesJson);
            ObjectStorageRef oldRef = attributes.getObjectStorageRef();
            // Builds a fresh ref that keeps only the old path (null when the cluster had no ref)
            // and sets the new performance params.
            ObjectStorageRef newRef = ObjectStorageRef.builder()
                    .path(oldRef == null ? null : oldRef.getPath())
                    .performanceParams(performanceParams)
                    .build();
            // Only the object storage ref changes; ports, paths and run user are kept.
            attributes.setObjectStorageRef(newRef);
            String newAttributesJson = attributes.toJson();
            // The untouched JSON is saved before the update so rollback can write it back
            // unchanged. It is saved only in this branch, so rollback leaves attributes alone when
            // no params were given.
            ctx.put(CTX_OLD_ATTRIBUTES_JSON, oldAttributesJson);
            clusterDaoManager.updateAttributesJson(clusterId, newAttributesJson);
            log.info("Update cluster {} attributesJson performanceParams to {}", clusterId, performanceParams);
        }

        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        Long clusterId = ctx.getLong(ContextKey.CLUSTER_ID);
        String oldCredentialIdStr = ctx.get(CTX_OLD_CREDENTIAL_ID);
        String oldAttributesJson = ctx.get(CTX_OLD_ATTRIBUTES_JSON);

        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
        // The two restores are independent, and each runs only if run recorded that value.
        if (oldCredentialIdStr != null) {
            Long oldCredentialId = Long.valueOf(oldCredentialIdStr);
            clusterDaoManager.updateCredentialId(clusterId, oldCredentialId);
            log.info("Rollback cluster {} credentialId to {}", clusterId, oldCredentialId);
        }
        if (oldAttributesJson != null) {
            clusterDaoManager.updateAttributesJson(clusterId, oldAttributesJson);
            log.info("Rollback cluster {} attributesJson", clusterId);
        }
        return ctx;
    }

    @Override
    public void cancel() {}

}
