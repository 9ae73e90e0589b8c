/*
 * Repository over tag-to-resource mappings, queried by tag ids or resource ids within one resource
 * type.
 */
package com.veldevel.ocp.core.metadb.repo.tag;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TagResourceMappingRepository extends JpaRepository<TagResourceMappingEntity, Long> {

    List<TagResourceMappingEntity> findAllByTagIdInAndResourceType(Collection<Long> tagIds,
            TagResourceType resourceType);

    List<TagResourceMappingEntity> findAllByResourceIdInAndResourceType(Collection<Long> resourceIds,
            TagResourceType resourceType);

    boolean existsByTagIdAndResourceIdAndResourceType(Long tagId, Long resourceId, TagResourceType resourceType);

    /**
     * Derived deletes: Spring Data loads the matching rows, removes each one and returns the
     * count. No transaction is declared here, so they need one held by the caller.
     */
    int deleteByResourceIdAndResourceType(Long resourceId, TagResourceType resourceType);

    int deleteByTagIdInAndResourceIdAndResourceType(Collection<Long> tagIds, Long resourceId,
            TagResourceType resourceType);
}
