/*
 * Plain CRUD over arbitration parameters, with no finders of its own.
 */
package com.veldevel.ocp.core.metadb.repo.arbitration;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ArbitrationParameterRepository extends JpaRepository<ArbitrationParameterEntity, Long> {
}
