/*
 * Repository for tags that offers only the inherited CRUD methods.
 */
package com.veldevel.ocp.core.metadb.repo.tag;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TagRepository extends JpaRepository<TagEntity, Long> {
}
