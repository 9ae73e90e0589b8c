package com.veldevel.ocp.obops.cluster.helper;

import com.veldevel.ocp.core.constant.ob.cluster.ClusterMode;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.obops.cluster.model.ClusterAttributes;

/** Reads the deployment attributes of a cluster and hands them to task steps. */
public final class ClusterAttributesHelper {

    /** Context keys (stored under these names) of the attributes put by putAttributesInContext. */
    public static final String SVR_PORT = "SVR_PORT";
    public static final String SQL_PORT = "SQL_PORT";
    public static final String INSTALL_PATH = "INSTALL_PATH";
    public static final String RUN_PATH = "RUN_PATH";
    public static final String RUN_USER = "RUN_USER";
    public static final String CLUSTER_MODE = "CLUSTER_MODE";

    private ClusterAttributesHelper() {}

    public static ClusterAttributes getClusterAttributesFromObCluster(ObClusterEntity cluster) {
        return ClusterAttributes.from(cluster.getAttributesJson());
    }

    /** Puts the ports, paths, run user and cluster mode; absent values are not put. */
    public static void putAttributesInContext(Context context, String attributesJson, ClusterMode clusterMode) {
        ClusterAttributes attributes = ClusterAttributes.from(attributesJson);
        putIfPresent(context, SVR_PORT, attributes.getSvrPort());
        putIfPresent(context, SQL_PORT, attributes.getSqlPort());
        putIfPresent(context, INSTALL_PATH, attributes.getInstallPath());
        putIfPresent(context, RUN_PATH, attributes.getRunPath());
        putIfPresent(context, RUN_USER, attributes.getOperatingSystemUser());
        putIfPresent(context, CLUSTER_MODE, clusterMode);
    }

    private static void putIfPresent(Context context, String key, Object value) {
        if (value != null) {
            context.put(key, value.toString());
        }
    }
}
