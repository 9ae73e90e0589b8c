/*
 * Spring Data repository for ObClusterEntity that also reads the ObClusterOverview projection
 * entity through JPQL. Lookups are derived queries by name, type and obClusterId, plus JPQL across
 * the server, arbitration service and certificate group relations. Each write is a bulk update
 * that runs in its own transaction or joins the caller's. flushAutomatically pushes pending entity
 * changes first, and clearAutomatically then empties the persistence context. Entities loaded
 * before the call are therefore detached and must be read again to see new values. Three updates
 * use native SQL on ob_cluster columns.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.constant.ob.LoadType;
import com.veldevel.ocp.core.constant.ob.cluster.ClusterMode;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.cluster.ObSyncStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverview;
import com.veldevel.ocp.obsdk.operator.compaction.model.ObCompactionStatus;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface ObClusterRepository extends JpaRepository<ObClusterEntity, Long> {

    /**
     * Returns null rather than an Optional when no overview row has this id.
     */
    @Query("select o from ObClusterOverview o where o.id = ?1")
    ObClusterOverview findOverviewById(Long id);

    @Query("select o from ObClusterOverview o")
    List<ObClusterOverview> findAllOverviews();

    /**
     * Reads only the id column, so no cluster entities are loaded.
     */
    @Query("select c.id from ObClusterEntity c")
    List<Long> findAllIds();

    /**
     * Names come back in database order, not in the order of ids. Ids with no row are skipped, so
     * the list can be shorter than the input.
     */
    @Query("select c.name from ObClusterEntity c where c.id in ?1")
    List<String> getNamesByIds(List<Long> ids);

    /**
     * distinct folds many servers on one host into a single cluster. If the host's servers belong
     * to more than one cluster, the Optional return makes Spring Data throw instead of picking
     * one.
     */
    @Query("select distinct s.cluster from ObServerEntity s where s.hostId = ?1")
    Optional<ObClusterEntity> findClusterEntityByHostId(Long hostId);

    List<ObClusterEntity> findByName(String name);

    /**
     * Compares the arbitrationService relation's id, so clusters with no arbitration service never
     * match.
     */
    @Query("select c from ObClusterEntity c where c.arbitrationService.id in ?1")
    List<ObClusterEntity> findByArbitrationIdIn(List<Long> arbitrationIds);

    List<ObClusterEntity> findByLogServiceClusterId(Long logServiceClusterId);

    List<ObClusterEntity> findByNameAndType(String name, ObClusterType type);

    Optional<ObClusterEntity> findByObClusterIdAndName(Long obClusterId, String name);

    /**
     * Same filter as findByObClusterIdAndName with the arguments swapped; either one throws if
     * more than one row matches.
     */
    Optional<ObClusterEntity> getByNameAndObClusterId(String name, Long obClusterId);

    Page<ObClusterEntity> findByType(ObClusterType type, Pageable pageable);

    @Query("select c from ObClusterEntity c where c.certificateGroup.id in ?1")
    List<ObClusterEntity> findAllByCertificateGroupIdIn(Collection<Long> certificateGroupIds);

    List<ObClusterEntity> findAllByNameAndTypeAndSyncStatus(String name, ObClusterType type, ObSyncStatus syncStatus);

    boolean existsByName(String name);

    boolean existsByNameAndType(String name, ObClusterType type);

    boolean existsByNameAndObClusterId(String name, Long obClusterId);

    boolean existsByObClusterId(Long obClusterId);

    /**
     * Unconditional status write; compareAndUpdateStatus is the variant that leaves a concurrently
     * changed status alone.
     */
    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update ObClusterEntity c set c.status = ?2 where c.id = ?1")
    void updateStatus(Long id, ObClusterStatus status);

    /**
     * Compare-and-set: returns 1 when the row still had oldStatus and now has newStatus, and 0
     * when the status had already changed. A null oldStatus matches nothing in SQL, so the call
     * returns 0.
     */
    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update ObClusterEntity c set c.status = ?2 where c.id = ?1 and c.status = ?3")
    int compareAndUpdateStatus(Long id, ObClusterStatus newStatus, ObClusterStatus oldStatus);

    /**
     * Sets one status on every listed id in a single statement; ids with no row are ignored.
     */
    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update ObClusterEntity c set c.status = ?2 where c.id in ?1")
    void batchUpdateClusterStatus(List<Long> ids, ObClusterStatus status);

    /**
     * Native SQL writes the arbitration_service_id column directly, which the entity otherwise
     * reaches through a relation; passing null unlinks the cluster.
     */
    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query(value = "update ob_cluster set arbitration_service_id = ?2 where id = ?1", nativeQuery = true)
    void updateArbitrationService(Long id, Long arbitrationServiceId);

    /**
     * Overload that runs the same native update for a list of cluster ids in one statement.
     */
    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query(value = "update ob_cluster set arbitration_service_id = ?2 where id in ?1", nativeQuery = true)
    void updateArbitrationService(List<Long> ids, Long arbitrationServiceId);

    /**
     * Native update of certificate_group_id. A certificateGroup relation that is already loaded is
     * not refreshed until the entity is read again.
     */
    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query(value = "update ob_cluster set certificate_group_id = ?2 where id = ?1", nativeQuery = true)
    void updateCertificateGroup(Long id, Long certificateGroupId);

    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update ObClusterEntity c set c.compactionStatus = ?2 where c.id = ?1")
    void updateCompactionStatus(Long id, ObCompactionStatus compactionStatus);

    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update ObClusterEntity c set c.obVersion = ?2 where c.id = ?1")
    void updateObVersion(Long id, String obVersion);

    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update ObClusterEntity c set c.type = ?2 where c.id = ?1")
    void updateClusterType(Long id, ObClusterType type);

    /**
     * Matches by current name and obClusterId rather than by id, so every row with that pair is
     * renamed.
     */
    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update ObClusterEntity c set c.name = ?3 where c.name = ?1 and c.obClusterId = ?2")
    void updateClusterName(String name, Long obClusterId, String newName);

    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update ObClusterEntity c set c.rootserverJson = ?2 where c.id = ?1")
    void updateRootServerJson(Long id, String rootserverJson);

    /**
     * Compare-and-set of the snapshot id; returns the number of rows changed.
     */
    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update ObClusterEntity c set c.snapshotId = ?3 where c.id = ?1 and c.snapshotId = ?2")
    int updateClusterSnapshotId(Long id, Long oldSnapshotId, Long newSnapshotId);

    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update ObClusterEntity c set c.syncStatus = ?2 where c.id = ?1")
    void updateClusterSyncStatus(Long id, ObSyncStatus syncStatus);

    /**
     * Replaces the whole attributes JSON string, so the value passed must be the complete
     * document.
     */
    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update ObClusterEntity c set c.attributesJson = ?2 where c.id = ?1")
    void updateClusterAttributes(Long id, String attributesJson);

    /**
     * Runs the same update as updateClusterAttributes.
     */
    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update ObClusterEntity c set c.attributesJson = ?2 where c.id = ?1")
    void updateAttributesJson(Long id, String attributesJson);

    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update ObClusterEntity c set c.loadType = ?2 where c.id = ?1")
    void updateLoadType(Long id, LoadType loadType);

    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update ObClusterEntity c set c.obStartTime = ?2 where c.id = ?1")
    void updateClusterObStartTime(Long id, OffsetDateTime obStartTime);

    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update ObClusterEntity c set c.clusterMode = ?2 where c.id = ?1")
    void updateClusterMode(Long id, ClusterMode clusterMode);

    /**
     * Unlinks the log service cluster, after which findByLogServiceClusterId no longer returns
     * this row.
     */
    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update ObClusterEntity c set c.logServiceClusterId = null where c.id = ?1")
    void clearLogServiceClusterId(Long id);

    /**
     * Drops the object storage binding: the attributes without it and no storage credential.
     */
    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update ObClusterEntity c set c.attributesJson = ?2, c.credentialId = null where c.id = ?1")
    void clearObjectStorageBinding(Long id, String attributesJson);

    /**
     * Sets the credential id alone, whereas clearObjectStorageBinding clears it together with the
     * attributes in one statement.
     */
    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update ObClusterEntity c set c.credentialId = ?2 where c.id = ?1")
    void updateCredentialId(Long id, Long credentialId);
}
