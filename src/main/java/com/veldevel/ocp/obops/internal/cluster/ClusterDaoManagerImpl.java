/*
 * Implements the cluster data-access manager as a Spring service that reads and writes cluster,
 * zone, server and license rows through the metadata repositories. Lookups come in pairs: the
 * nullSafe variants turn an empty result into a NotFoundException carrying an error code, while
 * the tryGet, find and get variants return an Optional, null or an empty list. Most update methods
 * pass one field change straight to a repository query, and the save methods flush at once.
 * Higher-level lookups such as the primary cluster or the root server build on nullSafeGetCluster.
 * Ob cluster ids come from a local sequence that generateObClusterId moves past the largest stored
 * id.
 */
package com.veldevel.ocp.obops.internal.cluster;

import static com.veldevel.ocp.core.i18n.ErrorCodes.COMMON_NOT_FOUND;
import static com.veldevel.ocp.core.i18n.ErrorCodes.OB_CLUSTER_DUPLICATE_PRIMARY;
import static com.veldevel.ocp.core.i18n.ErrorCodes.OB_CLUSTER_ID_NOT_FOUND;
import static com.veldevel.ocp.core.i18n.ErrorCodes.OB_CLUSTER_PRIMARY_NOT_FOUND;
import static com.veldevel.ocp.core.i18n.ErrorCodes.OB_CLUSTER_ROOT_SERVER_NOT_FOUND;
import static com.veldevel.ocp.core.i18n.ErrorCodes.OB_SERVER_HOST_ID_NOT_FOUND;
import static com.veldevel.ocp.core.i18n.ErrorCodes.OB_SERVER_ID_NOT_FOUND;
import static com.veldevel.ocp.core.i18n.ErrorCodes.OB_SERVER_IP_NOT_FOUND;
import static com.veldevel.ocp.core.i18n.ErrorCodes.OB_SERVER_IP_NOT_UNIQUE;
import static com.veldevel.ocp.core.i18n.ErrorCodes.OB_SERVER_IP_PORT_NOT_FOUND;
import static com.veldevel.ocp.core.i18n.ErrorCodes.OB_ZONE_NAME_NOT_FOUND;
import static com.veldevel.ocp.core.util.ExceptionUtils.newException;
import static com.veldevel.ocp.core.util.ExceptionUtils.notFound;
import static com.veldevel.ocp.core.util.ExceptionUtils.unExpected;
import static java.util.Optional.empty;
import static java.util.Optional.of;
import static org.apache.commons.collections4.CollectionUtils.isNotEmpty;

import com.google.common.collect.Lists;
import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.common.util.IPUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.constant.ob.LoadType;
import com.veldevel.ocp.core.constant.ob.cluster.ClusterMode;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObSyncStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverview;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObLicenseInfoEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerOverview;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneOverview;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObLicenseRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObServerOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObServerRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObZoneRepository;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.model.ClusterAttributes;
import com.veldevel.ocp.obsdk.operator.compaction.model.ObCompactionStatus;
import com.veldevel.ocp.service.common.SequenceService;

import jakarta.annotation.Resource;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class ClusterDaoManagerImpl implements ClusterDaoManager {

    /**
     * Sequence key shared by getNextObClusterIdFromLocalSequence, setObClusterIdFromLocalSequence
     * and generateObClusterId, so all three read and move the same counter.
     */
    private static final String SEQ_CLUSTER_ID = "seq-cluster-id";

    @Resource
    private ObClusterRepository obClusterRepository;

    @Resource
    private ObZoneRepository obZoneRepository;

    @Resource
    private ObServerRepository obServerRepository;

    /**
     * Used only by getClusterFullVersion; the other server reads go through obServerRepository.
     */
    @Resource
    private ObServerOverviewRepository obServerOverviewRepository;

    @Autowired
    private SequenceService sequenceService;

    @Autowired
    private ObLicenseRepository obLicenseRepository;

    @Override
    public ObClusterEntity nullSafeGetCluster(Long clusterId) {
        // Used as the base lookup by findObServerEntity, getPrimaryCluster, getRootServer,
        // getRootServers and getServers, so an unknown id fails here with OB_CLUSTER_ID_NOT_FOUND
        // before any server filtering runs.
        return obClusterRepository
            .findById(clusterId)
            .orElseThrow(() -> newException(NotFoundException.class, OB_CLUSTER_ID_NOT_FOUND, clusterId));
    }

    /**
     * Non-throwing counterpart of nullSafeGetCluster; an unknown id gives an empty Optional.
     */
    public Optional<ObClusterEntity> tryGetObClusterById(Long id) {
        return obClusterRepository.findById(id);
    }

    @Override
    public List<ObClusterEntity> allCluster() {
        // Clusters in MOVED_OUT status are dropped here, so callers of this method never see them,
        // while findAll on the repository would.
        return obClusterRepository.findAll().stream().filter(x -> !ObClusterStatus.MOVED_OUT.equals(x.getStatus()))
            .collect(Collectors.toList());
    }

    @Override
    public ObClusterOverview nullSafeGetClusterOverview(Long id) {
        // The overview query returns null rather than an Optional, so the null check turns an
        // absent row into the same not-found error the entity lookup uses.
        ObClusterOverview clusterOverview = obClusterRepository.findOverviewById(id);
        if (Objects.isNull(clusterOverview)) {
            throw new NotFoundException(OB_CLUSTER_ID_NOT_FOUND, id);
        }
        return clusterOverview;
    }

    @Override
    public List<ObClusterOverview> allClusterOverviews() {
        // Overviews with an empty creator are left out, so this list can be shorter than
        // findAllClusterOverviews, which returns every row.
        return obClusterRepository.findAllOverviews().stream()
            .filter(this::isNotRegisterFromConfigUrl)
            .collect(Collectors.toList());
    }

    @Override
    public List<ObClusterOverview> findAllClusterOverviews() {
        return obClusterRepository.findAllOverviews();
    }

    public List<ObClusterOverview> allPrimaryClusterOverviews() {
        // Built on allClusterOverviews, so a primary cluster with an empty creator is also
        // excluded.
        return allClusterOverviews().stream()
            .filter(clusterOverview -> ObClusterType.PRIMARY.equals(clusterOverview.getType()))
            .collect(Collectors.toList());
    }

    public List<ObClusterOverview> listClusterOverviewsByIds(List<Long> clusterIds) {
        // Filters the creator-filtered list in memory, so an id with no overview or an empty
        // creator is silently skipped rather than reported; Stream.toList makes the result
        // unmodifiable.
        return allClusterOverviews().stream()
            .filter(overview -> clusterIds.contains(overview.getId()))
            .toList();
    }

    public List<Long> allClusterIds() {
        return obClusterRepository.findAllIds();
    }

    public List<String> clusterNamesByIds(List<Long> ids) {
        return obClusterRepository.getNamesByIds(ids);
    }

    @Override
    public ObZoneEntity nullSafeGetZone(Long clusterId, String zoneName) {
        // Zones are matched by cluster id and name together, so the same zone name in another
        // cluster is not found.
        return obZoneRepository
            .findByCluster_IdAndName(clusterId, zoneName)
            .orElseThrow(() -> newException(NotFoundException.class, OB_ZONE_NAME_NOT_FOUND, clusterId, zoneName));
    }

    @Override
    public Optional<ObServerEntity> getObServer(Long serverId) {
        Optional<ObServerEntity> obServerEntityOptional = obServerRepository.findById(serverId);
        return obServerEntityOptional;
    }

    @Override
    public ObServerEntity nullSafeGetServer(Long serverId) {
        return obServerRepository
            .findById(serverId)
            .orElseThrow(() -> newException(NotFoundException.class, OB_SERVER_ID_NOT_FOUND, serverId));
    }

    /**
     * Matches on the SQL port, unlike nullSafeGetServer(String, Integer), which matches on the
     * server port; both use the same not-found code.
     */
    public ObServerEntity nullSafeGetServerByIpAndSqlPort(String ip, Integer sqlPort) {
        return obServerRepository
            .findByIpAndSqlPort(ip, sqlPort)
            .orElseThrow(() -> newException(
                NotFoundException.class, OB_SERVER_IP_PORT_NOT_FOUND, ip, sqlPort));
    }

    public ObServerEntity nullSafeGetServer(String ip, Integer port) {
        return obServerRepository
            .findByIpAndPort(ip, port)
            .orElseThrow(() -> newException(NotFoundException.class, OB_SERVER_IP_PORT_NOT_FOUND, ip, port));
    }

    public ObServerEntity getServerByIp(String ip) {
        // Fails when no server has the ip, and also when more than one does, so a host running
        // several servers cannot be resolved by ip alone; findServerByIp is the lenient form.
        List<ObServerEntity> servers = obServerRepository.findByIp(ip);
        notFound(isNotEmpty(servers), OB_SERVER_IP_NOT_FOUND, ip);
        unExpected(servers.size() == 1, OB_SERVER_IP_NOT_UNIQUE, ip);
        return servers.get(0);
    }

    @Override
    public Optional<ObServerEntity> findServerByIp(String ip) {
        List<ObServerEntity> servers = obServerRepository.findByIp(ip);
        // only the first server matching the ip is returned
        return isNotEmpty(servers) ? of(servers.get(0)) : empty();
    }

    public List<ObServerEntity> getServersByIdIn(List<Long> serverIdList) {
        // The result size can differ from the request, so the missing ids are worked out by
        // subtraction: requesting [1, 2, 3] when only ids 1 and 3 come back leaves [2], which is
        // reported with COMMON_NOT_FOUND.
        List<ObServerEntity> obServers = obServerRepository.findAllByIdIn(serverIdList);
        List<Long> resultIdList = obServers.stream().map(ObServerEntity::getId).collect(Collectors.toList());
        // CollectionUtils.subtract keeps cardinality, so a requested id listed twice but returned
        // once still leaves one copy behind and fails the check.
        Collection<Long> subtractIdList = CollectionUtils.subtract(serverIdList, resultIdList);
        notFound(CollectionUtils.isEmpty(subtractIdList), COMMON_NOT_FOUND, subtractIdList);
        return obServers;
    }

    public List<ObServerEntity> getServerListByIpAndSqlPort(List<String> addresses) {
        List<ObServerEntity> serverEntities = new ArrayList<>();
        // Each address must split into exactly two parts, ip and SQL port; the port goes through
        // Integer.valueOf, so a non-numeric port throws NumberFormatException. The first unknown
        // server throws, so nothing is returned for partly valid input.
        for (String address : addresses) {
            String[] addr = IPUtils.splitAddress(address);
            // A malformed address is reported through the unExpected guard here, whereas
            // getServerListByAddress uses Validate and throws IllegalArgumentException.
            unExpected(2 == addr.length, "invalid server address", String.format("address = %s", address));
            ObServerEntity obServerEntity = nullSafeGetServerByIpAndSqlPort(addr[0], Integer.valueOf(addr[1]));
            serverEntities.add(obServerEntity);
        }
        return serverEntities;
    }

    @Override
    public List<ObServerEntity> getServerListByAddress(List<String> addresses) {
        List<ObServerEntity> serverEntities = new ArrayList<>();
        for (String address : addresses) {
            String[] addr = IPUtils.splitAddress(address);
            Validate.isTrue(2 == addr.length, "invalid server address, address = %s", addr);
            ObServerEntity obServerEntity = nullSafeGetServer(addr[0], Integer.valueOf(addr[1]));
            serverEntities.add(obServerEntity);
        }
        return serverEntities;
    }

    @Override
    public ObServerEntity findObServerEntity(Long clusterId, Long serverId) {
        ObClusterEntity clusterEntity = nullSafeGetCluster(clusterId);
        // Searches only the servers attached to the cluster entity, so an existing server id that
        // belongs to another cluster is reported as not found.
        return clusterEntity.getServers().stream()
            .filter(entity -> entity.getId().equals(serverId))
            .findFirst()
            .orElseThrow(() -> newException(
                NotFoundException.class, OB_SERVER_ID_NOT_FOUND, serverId));
    }

    @Override
    public ObServerEntity nullSafeGetObServerByHostId(Long hostId) {
        // Reports absence with COMMON_NOT_FOUND and the entity class, while
        // nullSafeGetServerByHostId reports the same case with OB_SERVER_HOST_ID_NOT_FOUND.
        return obServerRepository
            .findByHostId(hostId)
            .orElseThrow(() -> new NotFoundException(COMMON_NOT_FOUND, ObServerEntity.class, hostId));
    }


    public ObClusterEntity getClusterByHostId(Long hostId) {
        // Returns null, not an exception, when no cluster is found for the host.
        return obClusterRepository.findClusterEntityByHostId(hostId).orElse(null);
    }
    @Override
    public List<ObClusterEntity> listClusters(String clusterName) {
        return obClusterRepository.findByName(clusterName);
    }

    public List<ObClusterEntity> listClusterByArbIdIn(List<Long> arbIdList) {
        return obClusterRepository.findByArbitrationIdIn(arbIdList);
    }

    public List<ObClusterEntity> listClusterByLogServiceClusterId(Long logServiceClusterId) {
        return obClusterRepository.findByLogServiceClusterId(logServiceClusterId);
    }

    public List<ObClusterEntity> listClusters(String clusterName, ObClusterType type) {
        return obClusterRepository.findByNameAndType(clusterName, type);
    }

    @Override
    public ObClusterEntity nullSafeGetByNameAndObClusterId(String clusterName, Long obClusterId) {
        // Argument order differs between this lookup and getByNameAndObClusterId: the repository
        // method here takes the ob cluster id first.
        return obClusterRepository.findByObClusterIdAndName(obClusterId, clusterName)
            .orElseThrow(() -> new NotFoundException(COMMON_NOT_FOUND, ObClusterEntity.class,
                Arrays.asList(clusterName, obClusterId)));
    }

    @Override
    public Optional<ObClusterEntity> getByNameAndObClusterId(String clusterName, Long obClusterId) {
        return obClusterRepository.getByNameAndObClusterId(clusterName, obClusterId);
    }

    public Page<ObClusterEntity> queryCluster(ObClusterType type, Pageable pageable) {
        return obClusterRepository.findByType(type, pageable);
    }

    @Override
    public ObClusterEntity getPrimaryCluster(Long clusterId) {
        // A cluster that is already primary is returned as is; otherwise the primary is looked up
        // by the cluster's name, so a standby resolves to the primary sharing its name.
        ObClusterEntity entity = nullSafeGetCluster(clusterId);
        if (ObClusterType.PRIMARY.equals(entity.getType())) {
            return entity;
        }
        return getPrimaryCluster(entity.getName());
    }

    @Override
    public ObClusterEntity getPrimaryCluster(String clusterName) {
        // Only primaries with sync status VALID that are not ABANDONED count. With no match the
        // call fails as primary-not-found, and with two or more it fails as a duplicate primary,
        // so exactly one survivor is needed.
        List<ObClusterEntity> primaryClusterEntities = listClusters(clusterName, ObClusterType.PRIMARY).stream()
            .filter(entity -> ObSyncStatus.VALID.equals(entity.getSyncStatus())
                && !ObClusterStatus.ABANDONED.equals(entity.getStatus()))
            .collect(Collectors.toList());
        notFound(isNotEmpty(primaryClusterEntities), OB_CLUSTER_PRIMARY_NOT_FOUND, clusterName);
        unExpected(primaryClusterEntities.size() == 1, OB_CLUSTER_DUPLICATE_PRIMARY, clusterName);
        return primaryClusterEntities.get(0);
    }

    @Override
    public List<ObClusterEntity> getStandbyClusters(String clusterName) {
        // Returns every standby with this name regardless of sync status or cluster status, unlike
        // the primary lookup.
        return listClusters(clusterName, ObClusterType.STANDBY);
    }

    @Override
    public ObServerEntity getRootServer(Long clusterId) {
        ObClusterEntity entity = nullSafeGetCluster(clusterId);
        // The first server flagged as holding a root server is returned; none found is raised as
        // UnexpectedException rather than not-found, since the cluster itself exists.
        return entity.getServers().stream()
            .filter(ObServerEntity::getWithRootserver)
            .findFirst()
            .orElseThrow(() -> newException(
                UnexpectedException.class, OB_CLUSTER_ROOT_SERVER_NOT_FOUND, clusterId));
    }

    public List<ObServerEntity> getRootServers(Long clusterId) {
        ObClusterEntity entity = nullSafeGetCluster(clusterId);
        // Returns every root-server-flagged member, possibly an empty list, without the exception
        // getRootServer raises.
        return entity.getServers().stream()
            .filter(ObServerEntity::getWithRootserver).collect(Collectors.toList());
    }

    public List<ObServerEntity> getServers(Long clusterId) {
        ObClusterEntity entity = nullSafeGetCluster(clusterId);
        return entity.getServers();
    }

    @Override
    public Map<Long, String> getClusterFullVersion() {
        // Maps cluster id to full version string; if the query returns two pairs for one cluster
        // id, the later pair overwrites the earlier one.
        List<Pair<Long, String>> clusterFullVersion = obServerOverviewRepository.getClusterFullVersion();
        Map<Long, String> map = new HashMap<>();
        for (Pair<Long, String> item : clusterFullVersion) {
            map.put(item.getLeft(), item.getRight());
        }
        return map;
    }

    @Override
    public boolean isClusterNotExist(String clusterName) {
        return !isClusterExist(clusterName);
    }

    public boolean isClusterExist(String clusterName) {
        return obClusterRepository.existsByName(clusterName);
    }

    public boolean isClusterExist(Long clusterId) {
        // Loads all cluster ids and scans them in memory rather than querying one id; a null
        // clusterId matches nothing and gives false.
        return obClusterRepository.findAllIds().stream().anyMatch(id -> id.equals(clusterId));
    }

    public boolean isClusterNotExist(String clusterName, ObClusterType type) {
        return !isClusterExist(clusterName, type);
    }

    @Override
    public boolean isClusterExist(String clusterName, ObClusterType type) {
        return obClusterRepository.existsByNameAndType(clusterName, type);
    }

    @Override
    public boolean isClusterNotExist(String clusterName, Long obClusterId) {
        return !isClusterExist(clusterName, obClusterId);
    }

    @Override
    public boolean isClusterExist(String clusterName, Long obClusterId) {
        return obClusterRepository.existsByNameAndObClusterId(clusterName, obClusterId);
    }

    public boolean isObClusterIdExist(Long obClusterId) {
        return obClusterRepository.existsByObClusterId(obClusterId);
    }

    public boolean isZoneExist(Long clusterId, String zoneName) {
        return obZoneRepository.findByCluster_IdAndName(clusterId, zoneName).isPresent();
    }

    @Override
    public boolean isZoneNotExist(Long clusterId, String zoneName) {
        return !isZoneExist(clusterId, zoneName);
    }

    @Override
    public ObClusterEntity save(ObClusterEntity entity) {
        // saveAndFlush writes at once, so generated ids and constraint failures show up at this
        // call instead of at commit.
        return obClusterRepository.saveAndFlush(entity);
    }

    @Override
    public void updateCluster(Long clusterId, ObClusterStatus status) {
        obClusterRepository.updateStatus(clusterId, status);
    }

    @Override
    public int compareAndUpdateStatus(Long clusterId, ObClusterStatus newStatus, ObClusterStatus oldStatus) {
        // Zero affected rows means nothing was changed; the log line records the outcome and the
        // count is returned so callers can detect a lost race.
        int affectRows = obClusterRepository.compareAndUpdateStatus(clusterId, newStatus, oldStatus);
        log.info("Update cluster {} status from {} to {}, success:{}", clusterId,
            oldStatus, newStatus, affectRows > 0);
        return affectRows;
    }

    @Override
    public void updateClusterArbitration(Long clusterId, Long arbitrationServiceId) {
        obClusterRepository.updateArbitrationService(clusterId, arbitrationServiceId);
    }

    @Override
    public void updateClusterCertificateGroup(Long clusterId, Long certificateGroupId) {
        obClusterRepository.updateCertificateGroup(clusterId, certificateGroupId);
    }

    @Override
    public void updateAllClusterArbitration(List<Long> clusterIdList, Long arbitrationServiceId) {
        obClusterRepository.updateArbitrationService(clusterIdList, arbitrationServiceId);
    }

    public void updateCluster(Long clusterId, ObCompactionStatus compactionStatus) {
        obClusterRepository.updateCompactionStatus(clusterId, compactionStatus);
    }

    @Override
    public void updateClusterVersion(Long clusterId, String obVersion) {
        obClusterRepository.updateObVersion(clusterId, obVersion);
    }

    @Override
    public void updateClusterType(Long clusterId, ObClusterType clusterType) {
        obClusterRepository.updateClusterType(clusterId, clusterType);
    }

    public void updateClusterName(String clusterName, Long obClusterId, String newClusterName) {
        obClusterRepository.updateClusterName(clusterName, obClusterId, newClusterName);
    }

    public void updateRootServerJson(Long clusterId, String rootServerJson) {
        obClusterRepository.updateRootServerJson(clusterId, rootServerJson);
    }

    public long updateClusterSnapshotId(Long clusterId, Long snapshotId) {
        // Passes the given snapshot id and the next one, snapshotId + 1, to the repository and
        // returns its count; a null snapshotId throws NullPointerException on unboxing the
        // addition.
        return obClusterRepository.updateClusterSnapshotId(clusterId, snapshotId, snapshotId + 1);
    }

    @Override
    public void updateClusterSyncStatus(Long clusterId, ObSyncStatus syncStatus) {
        obClusterRepository.updateClusterSyncStatus(clusterId, syncStatus);
    }

    @Override
    public void updateClusterAttributes(Long clusterId, ClusterAttributes clusterAttributes) {
        // The attributes object is stored in serialized form, so the whole attribute set is
        // written from the JSON produced by toJson.
        obClusterRepository.updateClusterAttributes(clusterId, clusterAttributes.toJson());
    }

    public void updateServer(String ip, Integer port, ObServerStatus status) {
        obServerRepository.updateStatus(ip, port, status);
    }

    @Override
    public void updateServer(Long id, ObServerStatus status) {
        obServerRepository.updateStatus(id, status);
    }

    @Override
    public int compareAndUpdateServerStatus(Long observerId, ObServerStatus newStatus, ObServerStatus oldStatus) {
        // Same compare-and-set pattern as compareAndUpdateStatus for clusters, logging whether at
        // least one server row changed.
        int affectRows = obServerRepository.compareAndUpdateStatus(observerId, newStatus, oldStatus);
        log.info("Update observer {} status from {} to {}, success:{}", observerId, oldStatus, newStatus,
            affectRows > 0);
        return affectRows;
    }

    @Override
    public void updateServerRunPath(Long clusterId, String runPath) {
        // Applies one run path to every server of the cluster, not to a single server;
        // updateServerInstallPath below does the same for the install path.
        obServerRepository.updateServerRunPathByClusterId(clusterId, runPath);
    }

    @Override
    public void updateServerInstallPath(Long clusterId, String installPath) {
        obServerRepository.updateServerInstallPathByClusterId(clusterId, installPath);
    }

    @Override
    public void updateZone(Long clusterId, String zoneName, ObZoneStatus status) {
        obZoneRepository.updateStatus(clusterId, zoneName, status);
    }

    public void updateZoneArch(Long clusterId, String zoneName, String arch) {
        obZoneRepository.updateArch(clusterId, zoneName, arch);
    }

    public void updateZonePackageOs(Long clusterId, String zoneName, String packageOperatingSystem) {
        obZoneRepository.updatePackageOs(clusterId, zoneName, packageOperatingSystem);
    }

    @Override
    public void deleteCluster(Long id) {
        obClusterRepository.deleteById(id);
    }

    @Override
    public ObZoneEntity save(ObZoneEntity entity) {
        return obZoneRepository.saveAndFlush(entity);
    }

    public void deleteZone(Long id) {
        obZoneRepository.deleteById(id);
    }

    @Override
    @Transactional
    public void deleteZoneAndServer(Long clusterId, String zoneName) {
        obServerRepository.deleteByCluster_IdAndZone_Name(clusterId, zoneName);
        obZoneRepository.deleteByCluster_IdAndName(clusterId, zoneName);
    }

    @Override
    public ObServerEntity save(ObServerEntity entity) {
        return obServerRepository.saveAndFlush(entity);
    }

    @Override
    public void saveAll(List<ObServerEntity> serverEntityList) {
        // Flushes the whole batch at once, so a failing row surfaces here for the list as a whole.
        obServerRepository.saveAllAndFlush(serverEntityList);
    }

    @Override
    public List<ObZoneOverview> allZoneOverviews() {
        return obZoneRepository.findAllOverviews();
    }

    @Override
    public List<ObServerOverview> allServerOverviews() {
        return obServerRepository.findAllOverview();
    }

    public List<ObZoneOverview> zoneOverviewsByClusterId(Long clusterId) {
        return obZoneRepository.findOverviewByClusterId(clusterId);
    }

    public void deleteServer(Long id) {
        obServerRepository.deleteById(id);
    }

    public List<ObServerOverview> serverOverviewsByClusterId(Long clusterId) {
        return obServerRepository.findOverviewByClusterId(clusterId);
    }

    public List<ObZoneEntity> findAllByClusterId(Long clusterId) {
        return obZoneRepository.findAllByCluster_Id(clusterId);
    }

    private boolean isNotRegisterFromConfigUrl(ObClusterOverview cluster) {
        // A cluster counts as registered here only when its creator string is non-empty;
        // allClusterOverviews uses this to drop the rest.
        return StringUtils.isNotEmpty(cluster.getCreator());
    }

    public ObServerEntity nullSafeGetServerByHostId(Long hostId) {
        return obServerRepository.findByHostId(hostId)
            .orElseThrow(() -> newException(NotFoundException.class, OB_SERVER_HOST_ID_NOT_FOUND, hostId));
    }

    @Override
    public Long getNextObClusterIdFromLocalSequence() {
        return sequenceService.nextVal(SEQ_CLUSTER_ID);
    }

    @Override
    public void setObClusterIdFromLocalSequence(Long oldNextId, Long newNextId) {
        sequenceService.setNextVal(SEQ_CLUSTER_ID, oldNextId, newNextId);
    }

    @Override
    public Long generateObClusterId() {
        // Reads a sequence value, then compares it with the largest ob cluster id among all
        // overviews, including those allClusterOverviews would drop.
        long generatedId = sequenceService.nextVal(SEQ_CLUSTER_ID);
        List<ObClusterOverview> allClusters = findAllClusterOverviews();
        Optional<Long> maxObClusterIdOptional = allClusters.stream()
            .map(ObClusterOverview::getObClusterId)
            .max(Comparator.comparingLong(Long::longValue));
        // With no clusters stored, the raw sequence value is returned unchanged.
        if (maxObClusterIdOptional.isPresent()) {
            long nextIdOfCluster = maxObClusterIdOptional.get() + 1L;
            // Example: the sequence yields 5 and the largest stored id is 9, so nextIdOfCluster is
            // 10, which beats 5; the method returns 10 and moves the sequence, passing 6 as the
            // expected next value and 11 as the new one. If the largest stored id were 3, then 4
            // does not beat 5 and 5 is returned.
            if (nextIdOfCluster > generatedId) {
                long originalGeneratedId = generatedId;
                generatedId = nextIdOfCluster;
                // move the sequence past the largest existing cluster id
                sequenceService.setNextVal(SEQ_CLUSTER_ID, originalGeneratedId + 1L, generatedId + 1L);
            }
        }
        return generatedId;
    }

    @Override
    public void updateLoadType(Long clusterId, LoadType loadType) {
        obClusterRepository.updateLoadType(clusterId, loadType);
    }

    @Override
    public void batchUpdateClusterStatus(List<Long> clusterIdList, ObClusterStatus status) {
        obClusterRepository.batchUpdateClusterStatus(clusterIdList, status);
    }

    @Override
    public List<ObClusterEntity> listObClusterByIdIn(Collection<Long> clusterIdList) {
        return obClusterRepository.findAllById(clusterIdList);
    }

    public void updateClusterObStartTime(long clusterId, OffsetDateTime time) {
        obClusterRepository.updateClusterObStartTime(clusterId, time);
    }

    @Override
    public List<ObClusterEntity> listByCertificateGroupId(Long certificateGroupId) {
        // Wraps the single id so both forms share the empty-input handling below.
        return listByCertificateGroupIdIn(Collections.singletonList(certificateGroupId));
    }

    @Override
    public List<ObClusterEntity> listByCertificateGroupIdIn(Collection<Long> certificateGroupIds) {
        // A null or empty collection returns a new mutable empty list without a query.
        if (CollectionUtils.isEmpty(certificateGroupIds)) {
            return Lists.newArrayList();
        }
        return obClusterRepository.findAllByCertificateGroupIdIn(certificateGroupIds);
    }

    @Override
    public void updateClusterMode(Long clusterId, ClusterMode clusterMode) {
        obClusterRepository.updateClusterMode(clusterId, clusterMode);
    }

    public void clearLogServiceClusterId(Long clusterId) {
        obClusterRepository.clearLogServiceClusterId(clusterId);
    }

    public void clearObjectStorageBinding(Long clusterId, ClusterAttributes attributes) {
        // Writes the supplied attributes as JSON in the same call that clears the binding, so the
        // caller passes the attributes it wants kept.
        obClusterRepository.clearObjectStorageBinding(clusterId, attributes.toJson());
    }

    @Override
    public void updateCredentialId(Long clusterId, Long credentialId) {
        obClusterRepository.updateCredentialId(clusterId, credentialId);
    }

    @Override
    public void updateAttributesJson(Long clusterId, String attributesJson) {
        obClusterRepository.updateAttributesJson(clusterId, attributesJson);
    }

    @Override
    public List<ObClusterEntity> findByNameAndTypeAndSyncStatus(
        String clusterName,
        ObClusterType obClusterType,
        ObSyncStatus obSyncStatus) {
        return obClusterRepository.findAllByNameAndTypeAndSyncStatus(clusterName, obClusterType, obSyncStatus);
    }

    public ObLicenseInfoEntity getLatestLicense(Long clusterId) {
        // Fetches all licenses of the one cluster and keeps the one with the greatest import time;
        // with no licenses the result is null.
        List<ObLicenseInfoEntity> licenses = obLicenseRepository.findAllByClusterIdIn(Collections.singletonList(clusterId));

        // find license with latest importTime
        return licenses.stream()
            .max(Comparator.comparing(ObLicenseInfoEntity::getImportTime))
            .orElse(null);
    }

}
