/*
 * Spring Data repository for ObClusterGroupEntity; findFirstByName returns at most one group even
 * when several share a name.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterGroupEntity;
import java.util.Optional;
import org.springframework.data.jpa.repository.JpaRepository;

public interface ObClusterGroupRepository extends JpaRepository<ObClusterGroupEntity, Long> {

    Optional<ObClusterGroupEntity> findFirstByName(String name);
}
