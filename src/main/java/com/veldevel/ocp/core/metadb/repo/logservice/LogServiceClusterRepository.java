/*
 * Spring Data repository for LogServiceClusterEntity with only the inherited methods.
 */
package com.veldevel.ocp.core.metadb.repo.logservice;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LogServiceClusterRepository extends JpaRepository<LogServiceClusterEntity, Long> {
}
