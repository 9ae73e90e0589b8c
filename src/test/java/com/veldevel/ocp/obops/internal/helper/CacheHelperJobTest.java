/*
 * Checks that clusterResourceChanged evicts a cluster's cached resource statistics, so the next
 * read reflects a tenant created after the first read.
 */
package com.veldevel.ocp.obops.internal.helper;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.JobTestSupport;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.obops.internal.resource.ClusterResourceStatServiceImpl;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class CacheHelperJobTest extends JobTestSupport {

    @Autowired
    private OcpCacheHelperImpl cacheHelper;
    @Autowired
    private ClusterResourceStatServiceImpl resourceStatService;

    /** H1: the cluster's cached resource figures are read anew once its resources are said to have changed. */
    @Test
    void clearsTheResourceCachesOfACluster() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        long before = resourceStatService.clusterResourceStats(cluster.getId()).getMemoryAssignedByte();
        newTenant(cluster, uniqueName("t"), TenantMode.MYSQL);
        // The figure is unchanged after the tenant is created, which shows the first read was
        // cached.
        assertThat(resourceStatService.clusterResourceStats(cluster.getId()).getMemoryAssignedByte()).isEqualTo(before);

        // Clearing the cache makes the next read recompute, and the new figure now counts the
        // tenant's assigned memory.
        cacheHelper.clusterResourceChanged(cluster.getId(), null);

        assertThat(resourceStatService.clusterResourceStats(cluster.getId()).getMemoryAssignedByte())
                .isGreaterThan(before);
    }
}
