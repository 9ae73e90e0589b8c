/*
 * Each check passes its condition to ExceptionUtils.illegalArgs along with an error code and the
 * values shown in the message. A passing check returns with no effect. Single-status checks wrap
 * the status in a one-element list and reuse the list form, so both report the same error. The
 * overloads for ObClusterEntity and ObClusterOverview read the same name, id, sync status or
 * version fields and delegate to one private check, so both entity kinds are judged alike.
 */
package com.veldevel.ocp.obops.cluster.helper;

import com.veldevel.ocp.core.constant.ob.cluster.ClusterMode;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObSyncStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverview;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import java.util.Collections;
import java.util.List;

/** Status and version preconditions of cluster operations; each throws a coded error. */
public final class ClusterValidateUtils {

    private ClusterValidateUtils() {}

    public static void validateClusterStatusEquals(ObClusterEntity cluster, ObClusterStatus status) {
        // Wrapping the status keeps one code path and one error code for both forms.
        validateClusterStatusIn(cluster, Collections.singletonList(status));
    }

    public static void validateClusterStatusIn(ObClusterEntity cluster, List<ObClusterStatus> statuses) {
        // Passes only when the cluster's current status is in the list, so an empty list always
        // fails. The message names the cluster and its actual status.
        ExceptionUtils.illegalArgs(statuses.contains(cluster.getStatus()), ErrorCodes.OB_CLUSTER_STATUS_NOT_VALID,
                cluster.getName(), cluster.getStatus());
    }

    public static void validateZoneStatusEquals(ObZoneEntity zone, ObZoneStatus status) {
        // Mirrors the cluster form and reports OB_ZONE_STATUS_NOT_VALID with the zone name and
        // status.
        validateZoneStatusIn(zone, Collections.singletonList(status));
    }

    public static void validateZoneStatusIn(ObZoneEntity zone, List<ObZoneStatus> statuses) {
        ExceptionUtils.illegalArgs(statuses.contains(zone.getStatus()), ErrorCodes.OB_ZONE_STATUS_NOT_VALID,
                zone.getName(), zone.getStatus());
    }

    public static void validateServerStatusIn(ObServerEntity server, List<ObServerStatus> statuses) {
        // The message carries the server as a one-element list holding its ip and port joined by a
        // colon, followed by the required statuses.
        ExceptionUtils.illegalArgs(statuses.contains(server.getStatus()), ErrorCodes.OB_SERVER_SPECIFIC_STATUS_REQUIRED,
                Collections.singletonList(server.getIp() + ":" + server.getPort()), statuses);
    }

    /** A standby left read-only after it was cut off from its primary takes no operations. */
    public static void checkNotReadOnly(ObClusterEntity cluster) {
        // Delegates with the entity's name, id and sync status; the ObClusterOverview overload
        // does the same for its fields.
        checkNotReadOnly(cluster.getName(), cluster.getObClusterId(), cluster.getSyncStatus());
    }

    public static void checkNotReadOnly(ObClusterOverview cluster) {
        checkNotReadOnly(cluster.getName(), cluster.getObClusterId(), cluster.getSyncStatus());
    }

    private static void checkNotReadOnly(String name, Long obClusterId, ObSyncStatus syncStatus) {
        // Only DISABLED_WITH_READ_ONLY fails; any other sync status, including null, passes.
        ExceptionUtils.illegalArgs(syncStatus != ObSyncStatus.DISABLED_WITH_READ_ONLY,
                ErrorCodes.OB_CLUSTER_SYNC_STATUS_INVALID, name, obClusterId, syncStatus);
    }

    /** The cluster version must be lower than the given one. */
    public static void validateClusterVersionBefore(ObClusterEntity cluster, String version) {
        validateVersionBefore(cluster.getName(), cluster.getObVersion(), version);
    }

    public static void validateClusterVersionBefore(ObClusterOverview cluster, String version) {
        validateVersionBefore(cluster.getName(), cluster.getObVersion(), version);
    }

    /** The cluster version must be the given one or later. */
    public static void validateClusterVersionAfter(ObClusterEntity cluster, String version) {
        ExceptionUtils.illegalArgs(ObSdkUtils.versionAfter(cluster.getObVersion(), version),
                ErrorCodes.OB_CLUSTER_VERSION_NOT_VALID, cluster.getName(), cluster.getObVersion(), ">= " + version);
    }

    public static void validateNotSharedStorage(ObClusterEntity cluster) {
        // Only DISTRIBUTED_SHARED_STORAGE is rejected, with no message arguments; every other
        // mode, and null, passes.
        ExceptionUtils.illegalArgs(cluster.getClusterMode() != ClusterMode.DISTRIBUTED_SHARED_STORAGE,
                ErrorCodes.COMMON_UNSUPPORTED_METHOD);
    }

    private static void validateVersionBefore(String name, String obVersion, String version) {
        // The message states the bound as "< " plus the version, which matches the ">= " form of
        // validateClusterVersionAfter.
        ExceptionUtils.illegalArgs(ObSdkUtils.versionBefore(obVersion, version),
                ErrorCodes.OB_CLUSTER_VERSION_NOT_VALID, name, obVersion, "< " + version);
    }
}
