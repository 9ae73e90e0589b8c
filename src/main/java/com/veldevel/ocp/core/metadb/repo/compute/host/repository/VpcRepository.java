/*
 * Spring Data repository for VpcEntity, adding a lookup by the unique VPC name, empty when none
 * matches.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.repository;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.VpcEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface VpcRepository extends JpaRepository<VpcEntity, Long> {

    Optional<VpcEntity> findByName(String name);
}
