package com.veldevel.ocp.service.task.business.cluster.helper;

import com.veldevel.ocp.core.model.credential.ObjectStorageSecret;
import com.veldevel.ocp.obops.cluster.model.ObjectStorageRef;

import org.apache.commons.lang3.StringUtils;

/**
 * The shared storage destination of a cluster as the cluster names it: the object storage path of
 * its attributes, with the region of an S3 destination as s3_region. The access keys are not part
 * of it (they go with the access info), so the destination keeps its name over a key rotation.
 */
public final class ObSharedStorageUriBuilder {

    private static final String S3_REGION = "s3_region=";

    private ObSharedStorageUriBuilder() {}

    public static String buildDestPath(ObjectStorageSecret secret, ObjectStorageRef ref) {
        String path = StringUtils.trimToEmpty(ref.getPath());
        String region = secret == null ? null : secret.getRegion();
        if (StringUtils.startsWithIgnoreCase(path, "s3://") && StringUtils.isNotBlank(region)
                && !path.contains(S3_REGION)) {
            path = path + (path.contains("?") ? "&" : "?") + S3_REGION + region;
        }
        return path;
    }
}
