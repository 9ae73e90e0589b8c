/*
 * Builds the zone's destination path from the cluster's object storage ref and credential secret.
 * It then registers the path with the access id and key and the secret's region, unless the zone
 * already lists that path. Rollback and DropSharedStorageDestTask use the same drop routine.
 */
package com.veldevel.ocp.service.task.business.zone;

import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.model.credential.ObjectStorageSecret;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.obops.cluster.model.ClusterAttributes;
import com.veldevel.ocp.obops.cluster.model.ObjectStorageRef;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.service.task.business.cluster.helper.ObSharedStorageUriBuilder;
import com.veldevel.ocp.service.task.business.server.AbstractServerTask;
import com.veldevel.ocp.service.task.business.server.ServerTaskUtils;
import com.veldevel.ocp.service.task.util.Beans;

/**
 * Shared-storage cluster: gives the new zone (ZONE_NAME) the cluster's object storage destination
 * (its attributes' object storage ref with the cluster's credential). Rollback drops it again.
 */
public class AddSharedStorageDestTask extends AbstractServerTask {

    public AddSharedStorageDestTask() {
        super("Add shared storage destination", 300);
    }

    @Override
    public Context run(Context context) {
        String zone = ZoneTaskUtils.zoneName(context);
        ObClusterEntity cluster = Beans.clusterDaoManager().nullSafeGetCluster(ServerTaskUtils.clusterId(context));
        ObjectStorageRef ref = ClusterAttributes.from(cluster.getAttributesJson()).getObjectStorageRef();
        // A cluster without a credential id yields no secret, which the next check treats the same
        // as a missing ref.
        ObjectStorageSecret secret = cluster.getCredentialId() == null ? null
                : Beans.credentialService().getCredential(cluster.getCredentialId()).getObjectStorageSecret();
        // Both are needed to build the path and the access string. Without either, the step fails
        // with COMMON_UNEXPECTED naming the cluster.
        if (ref == null || secret == null) {
            throw new UnexpectedException(ErrorCodes.COMMON_UNEXPECTED, "shared storage of cluster",
                    cluster.getName() + " has no object storage or credential");
        }
        String path = ObSharedStorageUriBuilder.buildDestPath(secret, ref);
        ClusterOperator operator = ServerTaskUtils.clusterOperator(context);
        // A destination with the same zone and path is left alone, so running the step again does
        // not add it twice.
        if (operator.listZoneStorages().stream().noneMatch(s -> zone.equals(s.getZone()) && path.equals(s.getPath()))) {
            operator.addSharedStorageDest(zone, path,
                    "access_id=" + secret.getAccessKeyId() + "&access_key=" + secret.getAccessKeySecret(),
                    secret.getRegion());
        }
        return context;
    }

    @Override
    public Context rollback(Context context) {
        // Drops every destination listed for the zone, not only the path this step added.
        DropSharedStorageDestTask.drop(context);
        return context;
    }
}
