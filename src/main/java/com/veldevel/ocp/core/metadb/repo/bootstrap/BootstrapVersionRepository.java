/*
 * The latest recorded version is the row with the highest id. The result is empty before any start
 * has been recorded.
 */
package com.veldevel.ocp.core.metadb.repo.bootstrap;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BootstrapVersionRepository extends JpaRepository<BootstrapVersionEntity, Long> {

    Optional<BootstrapVersionEntity> findFirstByOrderByIdDesc();
}
