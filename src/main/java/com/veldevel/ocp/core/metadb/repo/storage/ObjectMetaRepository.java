/*
 * Repository for stored object metadata. Its search matches names in one bucket that contain the
 * given part, in ascending id order.
 */
package com.veldevel.ocp.core.metadb.repo.storage;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ObjectMetaRepository extends JpaRepository<ObjectMetaEntity, Long> {

    Optional<ObjectMetaEntity> findByBucketNameAndName(String bucketName, String name);

    List<ObjectMetaEntity> findByBucketNameAndNameContainingOrderByIdAsc(String bucketName, String part);
}
