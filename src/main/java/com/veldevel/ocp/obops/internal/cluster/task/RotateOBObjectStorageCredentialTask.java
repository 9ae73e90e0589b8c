/*
 * Subtask that switches a shared-storage cluster's object storage destination to a new credential.
 * It reads the cluster id and the new credential id from the context, then loads the cluster's
 * object storage reference from its attributes JSON. It also fetches the secret of the new
 * credential. The destination path is built from the new secret and the reference, and the access
 * id and key pair, together with the region, is sent through a ClusterOperator. A missing storage
 * reference or secret raises UnexpectedException, and rollback only logs.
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
public class RotateOBObjectStorageCredentialTask implements Subtask {

    /**
     * The context key holding the new credential id, stored as a numeric string.
     */
    private static final String CTX_CREDENTIAL_ID = "rotate_credential_id";

    @Override
    public String getName() {
        return "Rotate OB object storage credential";
    }

    @Override
    public int getDefaultTimeout() {
        return 5 * 60;
    }

    @Override
    public Context run(Context ctx) {
        Long clusterId = ctx.getLong(ContextKey.CLUSTER_ID);
        // Long.valueOf parses the string, so "17" becomes 17, while a non-numeric value throws
        // NumberFormatException before any cluster lookup.
        Long newCredentialId = Long.valueOf(ctx.get(CTX_CREDENTIAL_ID));

        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        log.info("Rotate OB object storage credential for cluster {}, new credentialId: {}", cluster.getName(),
                newCredentialId);

        ClusterAttributes attributes = ClusterAttributes.from(cluster.getAttributesJson());
        ObjectStorageRef objectStorageRef = attributes.getObjectStorageRef();
        // The storage reference is checked before the credential is fetched, so a cluster without
        // a reference fails without calling CredentialService.
        if (objectStorageRef == null) {
            throw new UnexpectedException(ErrorCodes.COMMON_UNEXPECTED, "SS cluster object storage ref is null");
        }

        CredentialService credentialService = Beans.credentialService();
        ObjectStorageSecret newSecret = getObjectStorageSecret(credentialService, newCredentialId);

        // The path is built from the new secret rather than from the cluster's current credential,
        // the reverse of the attribute task.
        String path = ObSharedStorageUriBuilder.buildDestPath(newSecret, objectStorageRef);
        // With key id "AK" and secret "SK", this yields "access_id=AK&access_key=SK". The values
        // are concatenated exactly as stored.
        String accessInfo = "access_id=" + newSecret.getAccessKeyId() + "&access_key=" + newSecret.getAccessKeySecret();
        ClusterOperator clusterOperator = Beans.userObOperatorFactory().createClusterOperator(clusterId);
        clusterOperator.changeSharedStorageDestAccessInfo(path, accessInfo, newSecret.getRegion());
        log.info("Rotate object storage credential for cluster {} success", cluster.getName());
        return ctx;
    }

    /**
     * Fetches the credential by id and returns its object storage secret, throwing
     * UnexpectedException when the credential has none.
     */
    private ObjectStorageSecret getObjectStorageSecret(CredentialService credentialService, Long credentialId) {
        Credential credential = credentialService.getCredential(credentialId);
        ObjectStorageSecret secret = credential.getObjectStorageSecret();
        if (secret == null) {
            throw new UnexpectedException(ErrorCodes.COMMON_UNEXPECTED, "object storage credential secret is null");
        }
        return secret;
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
