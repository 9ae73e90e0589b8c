/*
 * Subtask that applies a performance-parameter string to a shared-storage cluster's object storage
 * destination. It reads the cluster id and the parameters from the context, then loads the
 * cluster. It reads the object storage reference from the cluster's attributes JSON and the object
 * storage secret from the cluster's current credential. The destination path is built from the
 * secret and the reference, and the change is sent through a ClusterOperator. Blank parameters end
 * the step early without touching the cluster. A missing credential id, storage reference or
 * secret raises UnexpectedException.
 */
package com.veldevel.ocp.obops.internal.cluster.task;

import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.ObjectStorageSecret;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.model.ClusterAttributes;
import com.veldevel.ocp.obops.cluster.model.ObjectStorageRef;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.task.business.cluster.helper.ObSharedStorageUriBuilder;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ChangeOBObjectStorageAttributeTask implements Subtask {

    /**
     * The context key under which the caller stores the parameter string. The value is passed to
     * the cluster unchanged.
     */
    private static final String CTX_PERFORMANCE_PARAMS = "rotate_performance_params";

    @Override
    public String getName() {
        return "Change OB object storage attribute";
    }

    @Override
    public int getDefaultTimeout() {
        return 5 * 60;
    }

    @Override
    public Context run(Context ctx) {
        Long clusterId = ctx.getLong(ContextKey.CLUSTER_ID);
        String performanceParams = ctx.get(CTX_PERFORMANCE_PARAMS);

        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
        // The cluster is loaded and logged before the blank check, so this lookup runs even when
        // nothing will be changed.
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        log.info("Change OB object storage attribute for cluster {}, performanceParams: {}", cluster.getName(),
                performanceParams);

        // Null, empty and whitespace-only values such as "  " all count as blank and return the
        // context as it is.
        if (performanceParams == null || performanceParams.trim().isEmpty()) {
            log.info("Performance params is empty, skip change attribute for cluster {}", cluster.getName());
            return ctx;
        }

        // This is checked before the attributes are parsed, so a cluster without a credential
        // fails before any credential lookup.
        if (cluster.getCredentialId() == null) {
            throw new UnexpectedException(ErrorCodes.COMMON_UNEXPECTED, "SS cluster credentialId is null");
        }

        ClusterAttributes attributes = ClusterAttributes.from(cluster.getAttributesJson());
        ObjectStorageRef objectStorageRef = attributes.getObjectStorageRef();
        if (objectStorageRef == null) {
            throw new UnexpectedException(ErrorCodes.COMMON_UNEXPECTED, "SS cluster object storage ref is null");
        }

        CredentialService credentialService = Beans.credentialService();
        // The credential used here is the one currently stored on the cluster, not one supplied
        // through the context.
        Credential credential = credentialService.getCredential(cluster.getCredentialId());
        ObjectStorageSecret secret = credential.getObjectStorageSecret();
        if (secret == null) {
            throw new UnexpectedException(ErrorCodes.COMMON_UNEXPECTED, "object storage credential secret is null");
        }

        // The destination path depends on both the secret and the storage reference. The rotate
        // task builds it with the same builder.
        String path = ObSharedStorageUriBuilder.buildDestPath(secret, objectStorageRef);
        ClusterOperator clusterOperator = Beans.userObOperatorFactory().createClusterOperator(clusterId);
        clusterOperator.changeSharedStorageDestAttribute(path, performanceParams);
        log.info("Change object storage attribute for cluster {} success", cluster.getName());
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        log.info("do nothing");
        return ctx;
    }

    @Override
    public void cancel() {

    }

}
