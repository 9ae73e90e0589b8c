/*
 * Repository for config parameters that adds a bulk delete of every parameter of one service.
 */
package com.veldevel.ocp.core.metadb.repo.parameter;

import com.veldevel.ocp.core.constant.parameter.ServiceType;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface ConfigParameterRepository extends JpaRepository<ConfigParameterEntity, Long> {

    /**
     * JPQL bulk delete that runs directly in the database and returns the number of rows removed.
     * Entities already loaded in the persistence context are not cleared and stay visible until
     * read again.
     */
    @Transactional
    @Modifying
    @Query("delete from ConfigParameterEntity c where c.serviceId = :serviceId and c.serviceType = :serviceType")
    int deleteByServiceIdAndServiceType(@Param("serviceId") Long serviceId, @Param("serviceType") ServiceType serviceType);
}
