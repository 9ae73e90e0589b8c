/*
 * Integration test that property rows attached to a tenant or a cluster are removed when their
 * owner's info is deleted, and kept when it is retained. Tenant cleanup is triggered by publishing
 * DeleteTenantEvent; cluster cleanup by calling ClusterServiceImpl.deleteClusterRelatedInfo
 * directly. The two boolean flags have opposite senses: the event removes the properties on true,
 * while the cluster call keeps them on true.
 */
package com.veldevel.ocp.obops.internal.property;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.JobTestSupport;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.property.HierarchyPropertyEntity;
import com.veldevel.ocp.core.metadb.repo.property.HierarchyPropertyRepository;
import com.veldevel.ocp.obops.internal.cluster.ClusterServiceImpl;
import com.veldevel.ocp.obops.tenant.event.DeleteTenantEvent;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;

class PropertyCleanupJobTest extends JobTestSupport {

    @Autowired
    private HierarchyPropertyRepository propertyRepository;
    @Autowired
    private ApplicationEventPublisher publisher;
    @Autowired
    private ClusterServiceImpl clusterService;

    /** C1: a tenant's and a cluster's properties go with their info, and stay when the info is kept. */
    @Test
    void removesThePropertiesOfDeletedTenantsAndClusters() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        ObTenantEntity tenant = newTenant(cluster, uniqueName("t"), TenantMode.MYSQL);
        // Properties are matched by a target type string plus the id. The tenant uses
        // "ObTenantEntity" while the cluster uses "ObClusterOverviewEntity", not the entity class
        // used to create it.
        Long tenantProperty = property("ObTenantEntity", tenant.getId());
        Long clusterProperty = property("ObClusterOverviewEntity", cluster.getId());

        // The false event is published first so that the property still exists when the true event
        // is checked; in the reverse order the first assertion would prove nothing.
        publisher.publishEvent(new DeleteTenantEvent(tenant, false));
        assertThat(propertyRepository.existsById(tenantProperty)).isTrue();
        publisher.publishEvent(new DeleteTenantEvent(tenant, true));
        assertThat(propertyRepository.existsById(tenantProperty)).isFalse();

        // Same pattern for the cluster with the flag reversed: true keeps the property, false
        // removes it.
        clusterService.deleteClusterRelatedInfo(cluster.getId(), true);
        assertThat(propertyRepository.existsById(clusterProperty)).isTrue();
        clusterService.deleteClusterRelatedInfo(cluster.getId(), false);
        assertThat(propertyRepository.existsById(clusterProperty)).isFalse();
    }

    /**
     * Saves one property row with a fixed key and value and returns its generated id for the
     * existsById checks. targetId is stored as a String, so the numeric id is converted.
     */
    private Long property(String targetType, Long targetId) {
        HierarchyPropertyEntity property = new HierarchyPropertyEntity();
        property.setKey("ocp.job-test");
        property.setValue("1");
        property.setTargetType(targetType);
        property.setTargetId(String.valueOf(targetId));
        return propertyRepository.save(property).getId();
    }
}
