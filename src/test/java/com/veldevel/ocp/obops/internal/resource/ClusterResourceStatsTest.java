/*
 * Unit test of ClusterResourceStatServiceImpl with all collaborators mocked and injected by
 * reflection. Server capacity comes from StatsOperator.allServerResourceStats. Assigned resources
 * come from the units that ClusterInfoCacheHolder lists for the cluster, each matched by unit
 * config name to a config from ResourceOperator.listUnitConfigs. The per-server list is then
 * rolled up into cluster totals.
 */
package com.veldevel.ocp.obops.internal.resource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.groups.Tuple.tuple;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.veldevel.ocp.obops.internal.cluster.holder.ClusterInfoCacheHolder;
import com.veldevel.ocp.obops.resource.model.ClusterResourceStats;
import com.veldevel.ocp.obops.resource.model.ServerResourceStats;
import com.veldevel.ocp.obsdk.operator.ResourceOperator;
import com.veldevel.ocp.obsdk.operator.StatsOperator;
import com.veldevel.ocp.obsdk.operator.resource.model.ObUnit;
import com.veldevel.ocp.obsdk.operator.resource.model.ObUnitConfig;
import com.veldevel.ocp.obsdk.operator.stats.model.ObServerResourceStats;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Total resources are the servers' capacity; assigned ones the unit configs of the units on each server.
 */
class ClusterResourceStatsTest {

    /**
     * 1 GiB, 2^30 bytes, used to keep memory and disk figures readable.
     */
    private static final long GIB = 1L << 30;

    @Test
    void unitsAddTheirConfigToTheirServerAndToTheServerTheyMigrateFrom() {
        SystemObOperatorFactory factory = mock(SystemObOperatorFactory.class);
        ResourceOperator resource = mock(ResourceOperator.class);
        StatsOperator stats = mock(StatsOperator.class);
        ClusterInfoCacheHolder holder = mock(ClusterInfoCacheHolder.class);
        when(factory.createResourceOperator(1L)).thenReturn(resource);
        when(factory.createStatsOperator(1L)).thenReturn(stats);
        // The configs differ in maxCpu and minCpu for "s" (2 vs 1). The expected figures below add
        // 2 per "s" unit, so assigned CPU counts maxCpu.
        when(resource.listUnitConfigs()).thenReturn(List.of(
                ObUnitConfig.builder().name("s").maxCpu(2D).minCpu(1D).memorySize(4 * GIB).build(),
                ObUnitConfig.builder().name("l").maxCpu(8D).minCpu(8D).memorySize(16 * GIB).build()));
        // Server a hosts one "s" and one "l" unit. Server b hosts an "s" unit that is migrating
        // from a, so that unit is also charged to a.
        when(holder.getObUnits(1L)).thenReturn(List.of(
                ObUnit.builder().svrIp("a").svrPort(2882).unitConfigName("s").build(),
                ObUnit.builder().svrIp("a").svrPort(2882).unitConfigName("l").build(),
                ObUnit.builder().svrIp("b").svrPort(2882).unitConfigName("s").migrateFromSvrIp("a").migrateFromSvrPort(2882).build()));
        // Server b sets no data disk fields, which is why its used disk is expected as 0 and it
        // adds nothing to the disk total.
        when(stats.allServerResourceStats()).thenReturn(List.of(
                ObServerResourceStats.builder().svrIp("a").svrPort(2882).zone("z1").cpuCapacity(16D).memCapacityByte(64 * GIB)
                        .dataDiskCapacityByte(100 * GIB).dataDiskInUseByte(10 * GIB).partitionCount(5L).build(),
                ObServerResourceStats.builder().svrIp("b").svrPort(2882).zone("z2").cpuCapacity(16D).memCapacityByte(64 * GIB)
                        .build()));
        ClusterResourceStatServiceImpl service = new ClusterResourceStatServiceImpl();
        ReflectionTestUtils.setField(service, "systemObOperatorFactory", factory);
        ReflectionTestUtils.setField(service, "clusterInfoCacheHolder", holder);
        // The service calls some methods through its "self" field. Without a Spring proxy, it must
        // point at the instance itself or those calls would hit null.
        ReflectionTestUtils.setField(service, "self", service);

        List<ServerResourceStats> servers = service.serverStatsByCluster(1L);
        // Server a: CPU 2 (s) + 8 (l) + 2 (s migrating away) = 12, memory 4 + 16 + 4 = 24 GiB,
        // disk used 10 GiB from dataDiskInUseByte. Server b: CPU 2, memory 4 GiB, disk 0.
        assertThat(servers).extracting(ServerResourceStats::getIp, ServerResourceStats::getCpuAssigned,
                ServerResourceStats::getMemoryAssignedByte, ServerResourceStats::getDataDiskUsedByte)
                .containsExactly(tuple("a", 12D, 24 * GIB, 10 * GIB),
                        tuple("b", 2D, 4 * GIB, 0L));

        ClusterResourceStats cluster = service.clusterResourceStats(1L);
        // CPU total 16 + 16 = 32. Assigned CPU is 14 = 12 + 2, the sum over servers, so the
        // migrating unit is counted twice. Memory total is 64 + 64 = 128 GiB, and disk total is
        // 100 GiB from server a alone.
        assertThat(cluster.getCpuTotal()).isEqualTo(32D);
        assertThat(cluster.getCpuAssigned()).isEqualTo(14D);
        assertThat(cluster.getMemoryTotalByte()).isEqualTo(128 * GIB);
        assertThat(cluster.getDiskTotalByte()).isEqualTo(100 * GIB);
    }
}
