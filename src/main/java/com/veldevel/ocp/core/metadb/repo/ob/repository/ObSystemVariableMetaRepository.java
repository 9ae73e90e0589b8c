/*
 * Spring Data repository for ObSystemVariableMetaEntity; lookups by one name or by many names
 * return lists, so rows sharing a name come back together.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObSystemVariableMetaEntity;
import java.util.Collection;
import java.util.List;
import org.springframework.data.jpa.repository.JpaRepository;

public interface ObSystemVariableMetaRepository extends JpaRepository<ObSystemVariableMetaEntity, Long> {

    List<ObSystemVariableMetaEntity> findByName(String name);

    List<ObSystemVariableMetaEntity> findByNameIn(Collection<String> names);
}
