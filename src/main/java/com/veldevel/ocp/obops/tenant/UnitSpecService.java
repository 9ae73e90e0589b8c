/*
 * Spring service answering existence and bulk lookups of unit specs by name through
 * ObUnitSpecRepository.findByName.
 */
package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObUnitSpecEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObUnitSpecRepository;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Unit specs (named unit sizes) kept in the metadb.
 */
@Service
public class UnitSpecService {

    @Autowired
    private ObUnitSpecRepository obUnitSpecRepository;

    public boolean isExist(String name) {
        // A null name returns false without touching the repository.
        return name != null && obUnitSpecRepository.findByName(name).isPresent();
    }

    public List<ObUnitSpecEntity> findAllByNameIn(Collection<String> names) {
        // distinct stops repeated names from giving repeated specs; unknown names are dropped, so
        // [a, a, x] with only a stored gives one entity.
        return names.stream().distinct().map(obUnitSpecRepository::findByName)
                .flatMap(Optional::stream).toList();
    }
}
