/*
 * Spring Data repository for ObMetaVersionEntity rows keyed by a metaType string. Rows are read
 * for many meta ids at once and deleted by type and ob version.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObMetaVersionEntity;
import java.util.Collection;
import java.util.List;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface ObMetaVersionRepository extends JpaRepository<ObMetaVersionEntity, Long> {

    List<ObMetaVersionEntity> findByMetaTypeAndMetaIdIn(String metaType, Collection<Long> metaIds);

    @Transactional
    void deleteByMetaTypeAndObVersion(String metaType, String obVersion);
}
