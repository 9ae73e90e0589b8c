/*
 * Spring Data repository for ObClusterSystemEventTemplateEntity, with only the inherited CRUD and
 * paging calls.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterSystemEventTemplateEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ObClusterSystemEventTemplateRepository extends JpaRepository<ObClusterSystemEventTemplateEntity, Long> {
}
