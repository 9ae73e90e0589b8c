/*
 * Spring Data repository for ObParameterMetaEntity; lookups by name return lists, so several rows
 * with one name all come back.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObParameterMetaEntity;
import java.util.Collection;
import java.util.List;
import org.springframework.data.jpa.repository.JpaRepository;

public interface ObParameterMetaRepository extends JpaRepository<ObParameterMetaEntity, Long> {

    List<ObParameterMetaEntity> findByName(String name);

    List<ObParameterMetaEntity> findByNameIn(Collection<String> names);
}
