/*
 * Declares metadb data access for clusters, zones and servers: lookups by id, name, address or
 * host, existence checks, saves, status and attribute updates, deletions, overview listings, and
 * ob cluster ids from a local sequence. Lookups come both as Optional-returning getters and as
 * nullSafe variants. Status changes come as plain updates or as compare-and-update calls returning
 * an int.
 */
package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.constant.ob.LoadType;
import com.veldevel.ocp.core.constant.ob.cluster.ClusterMode;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObSyncStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverview;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerOverview;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneOverview;
import com.veldevel.ocp.obops.cluster.model.ClusterAttributes;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Reads and writes the metadb rows of clusters, zones and servers. The nullSafe lookups throw
 * NotFoundException.
 */
public interface ClusterDaoManager {

    /**
     * Keyed by metadb cluster id; the name-based lookups below pair the name with obClusterId
     * instead.
     */
    ObClusterEntity nullSafeGetCluster(Long clusterId);

    List<ObClusterEntity> allCluster();

    ObClusterOverview nullSafeGetClusterOverview(Long id);

    List<ObClusterOverview> allClusterOverviews();

    List<ObClusterOverview> findAllClusterOverviews();

    ObZoneEntity nullSafeGetZone(Long clusterId, String zoneName);

    /**
     * Optional form of nullSafeGetServer, for callers that handle absence themselves.
     */
    Optional<ObServerEntity> getObServer(Long serverId);

    ObServerEntity nullSafeGetServer(Long serverId);

    Optional<ObServerEntity> findServerByIp(String ip);

    List<ObServerEntity> getServerListByAddress(List<String> addresses);

    /**
     * Takes the cluster id along with the server id and returns the entity directly, not an
     * Optional.
     */
    ObServerEntity findObServerEntity(Long clusterId, Long serverId);

    ObServerEntity nullSafeGetObServerByHostId(Long hostId);

    List<ObClusterEntity> listClusters(String clusterName);

    /**
     * Throwing counterpart of getByNameAndObClusterId below, keyed the same way.
     */
    ObClusterEntity nullSafeGetByNameAndObClusterId(String clusterName, Long obClusterId);

    Optional<ObClusterEntity> getByNameAndObClusterId(String clusterName, Long obClusterId);

    /**
     * Overloaded: this form takes a cluster id, the next one a cluster name.
     */
    ObClusterEntity getPrimaryCluster(Long clusterId);

    ObClusterEntity getPrimaryCluster(String clusterName);

    /**
     * Keyed by name, since clusters of one name form a primary and its standbys.
     */
    List<ObClusterEntity> getStandbyClusters(String clusterName);

    ObServerEntity getRootServer(Long clusterId);

    /**
     * Map from cluster id to full version string.
     */
    Map<Long, String> getClusterFullVersion();

    /**
     * Existence checks come in positive and negative forms, and in overloads keyed by name alone,
     * by name with type, or by name with obClusterId.
     */
    boolean isClusterNotExist(String clusterName);

    boolean isClusterExist(String clusterName, ObClusterType type);

    boolean isClusterNotExist(String clusterName, Long obClusterId);

    boolean isClusterExist(String clusterName, Long obClusterId);

    boolean isZoneNotExist(Long clusterId, String zoneName);

    /**
     * save is overloaded for cluster, zone and server entities, and each returns the saved entity.
     */
    ObClusterEntity save(ObClusterEntity entity);

    void updateCluster(Long clusterId, ObClusterStatus status);

    /**
     * Returns an int, as compareAndUpdateServerStatus does, and takes the expected old status
     * after the new one.
     */
    int compareAndUpdateStatus(Long clusterId, ObClusterStatus newStatus, ObClusterStatus oldStatus);

    void updateClusterArbitration(Long clusterId, Long arbitrationServiceId);

    void updateClusterCertificateGroup(Long clusterId, Long certificateGroupId);

    /**
     * Applies one arbitration service id to a whole list of clusters, where
     * updateClusterArbitration takes one.
     */
    void updateAllClusterArbitration(List<Long> clusterIdList, Long arbitrationServiceId);

    void updateClusterVersion(Long clusterId, String obVersion);

    void updateClusterType(Long clusterId, ObClusterType clusterType);

    void updateClusterSyncStatus(Long clusterId, ObSyncStatus syncStatus);

    void updateClusterAttributes(Long clusterId, ClusterAttributes clusterAttributes);

    void updateServer(Long id, ObServerStatus status);

    int compareAndUpdateServerStatus(Long observerId, ObServerStatus newStatus, ObServerStatus oldStatus);

    /**
     * Both path updates take a cluster id, not a server id.
     */
    void updateServerRunPath(Long clusterId, String runPath);

    void updateServerInstallPath(Long clusterId, String installPath);

    void updateZone(Long clusterId, String zoneName, ObZoneStatus status);

    void deleteCluster(Long id);

    ObZoneEntity save(ObZoneEntity entity);

    /**
     * Takes the cluster id and zone name that identify a zone, as nullSafeGetZone does.
     */
    void deleteZoneAndServer(Long clusterId, String zoneName);

    ObServerEntity save(ObServerEntity entity);

    void saveAll(List<ObServerEntity> serverEntityList);

    List<ObZoneOverview> allZoneOverviews();

    List<ObServerOverview> allServerOverviews();

    /**
     * Reads the next ob cluster id; the setter below takes the old next id alongside the new one.
     */
    Long getNextObClusterIdFromLocalSequence();

    void setObClusterIdFromLocalSequence(Long oldNextId, Long newNextId);

    Long generateObClusterId();

    void updateLoadType(Long clusterId, LoadType loadType);

    /**
     * Batch form of updateCluster, with one status for every listed cluster.
     */
    void batchUpdateClusterStatus(List<Long> clusterIdList, ObClusterStatus status);

    List<ObClusterEntity> listObClusterByIdIn(Collection<Long> clusterIdList);

    List<ObClusterEntity> listByCertificateGroupId(Long certificateGroupId);

    List<ObClusterEntity> listByCertificateGroupIdIn(Collection<Long> certificateGroupIds);

    void updateClusterMode(Long clusterId, ClusterMode clusterMode);

    void updateCredentialId(Long clusterId, Long credentialId);

    void updateAttributesJson(Long clusterId, String attributesJson);

    /**
     * Filters by name, cluster type and sync status together.
     */
    List<ObClusterEntity> findByNameAndTypeAndSyncStatus(String clusterName, ObClusterType obClusterType,
        ObSyncStatus obSyncStatus);
}
