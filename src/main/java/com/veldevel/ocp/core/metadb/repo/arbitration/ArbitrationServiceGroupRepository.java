/*
 * Counts groups by name and pages through groups matched by a name keyword and by their services.
 */
package com.veldevel.ocp.core.metadb.repo.arbitration;

import com.veldevel.ocp.core.constant.ob.arbitration.ArbitrationServiceStatus;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

/**
 * In the keyword search, the keyword goes into a LIKE pattern as given, so a % or _ in it acts as
 * a wildcard. The exists clause keeps a group only if one of its services has both a listed status
 * and a listed id.
 */
public interface ArbitrationServiceGroupRepository extends JpaRepository<ArbitrationServiceGroupEntity, Long> {

    Long countByName(String name);

    /**
     * Counts groups named name, except when that name equals excludedName. For example,
     * countByNameAndNameNot("a", "a") is always zero, so renaming a group to its own name counts
     * no clash.
     */
    Long countByNameAndNameNot(String name, String excludedName);

    /**
     * Groups whose name contains the keyword and that hold a service in one of the statuses among
     * the given service ids.
     */
    @Query(value = "select g from ArbitrationServiceGroupEntity g where g.name like concat('%', ?1, '%')"
        + " and exists (select a.id from ArbitrationServiceEntity a where a.arbitrationServiceGroup = g"
        + " and a.status in ?2 and a.id in ?3)")
    Page<ArbitrationServiceGroupEntity> findAllByKeywordPageable(String keyword,
        List<ArbitrationServiceStatus> statuses, List<Long> serviceIds, Pageable pageable);
}
