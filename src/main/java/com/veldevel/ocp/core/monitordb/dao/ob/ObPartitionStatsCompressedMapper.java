package com.veldevel.ocp.core.monitordb.dao.ob;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Reads the partition statistics snapshots of tenants.
 */
@Component
public class ObPartitionStatsCompressedMapper {

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * The time of the tenant's latest snapshot, null when it has none.
     */
    public Long maxTimestampOfTenant(Long clusterId, String tenantName, Long obTenantId) {
        return entityManager.createQuery("select max(e.timestamp) from ObPartitionStatsCompressedEntity e"
                + " where e.clusterId = ?1 and e.tenantName = ?2 and e.obTenantId = ?3", Long.class)
            .setParameter(1, clusterId).setParameter(2, tenantName).setParameter(3, obTenantId)
            .getSingleResult();
    }

    /**
     * The tenant's snapshot taken at the time, null when there is none.
     */
    public ObPartitionStatsCompressedEntity selectBy(Long clusterId, String tenantName, Long obTenantId,
        Long timestamp) {
        List<ObPartitionStatsCompressedEntity> rows = entityManager.createQuery(
                "select e from ObPartitionStatsCompressedEntity e where e.clusterId = ?1 and e.tenantName = ?2"
                    + " and e.obTenantId = ?3 and e.timestamp = ?4 order by e.id desc",
                ObPartitionStatsCompressedEntity.class)
            .setParameter(1, clusterId).setParameter(2, tenantName).setParameter(3, obTenantId)
            .setParameter(4, timestamp).setMaxResults(1).getResultList();
        return rows.isEmpty() ? null : rows.get(0);
    }
}
