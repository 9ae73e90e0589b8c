/*
 * Job test of ClusterInfoCacheHolder against a real cluster. The test creates a primary with a
 * tenant, sets its obconfig_url parameter and adds a standby row under the same name. It then
 * reads units, config URL, redo transport, sync state and standby status through the holder. A
 * cluster id that does not exist checks that each read falls back to UNKNOWN or an empty list
 * instead of throwing.
 */
package com.veldevel.ocp.obops.internal.cluster.holder;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.JobTestSupport;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterOrigin;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.cluster.ObSyncStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.obops.cluster.model.Cluster;
import com.veldevel.ocp.obops.cluster.util.ClusterModelMapper;
import com.veldevel.ocp.obsdk.enums.ProtectionMode;
import com.veldevel.ocp.obsdk.enums.RedoTransportMode;
import com.veldevel.ocp.obsdk.enums.RedoTransportStatus;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObStandbyStatus;
import com.veldevel.ocp.obsdk.operator.resource.model.ObUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ClusterInfoCacheHolderJobTest extends JobTestSupport {

    @Autowired
    private ClusterInfoCacheHolder holder;

    /** J38: units, config url, transport and sync state of a primary and its standby; unreachable reads unknown. */
    @Test
    void readsRuntimeInfo() {
        ObClusterEntity primary = newCluster(OB_VERSION, 2, 1);
        // The extra tenant adds units on top of those the cluster already has; the unit assertion
        // below counts them.
        newTenant(primary, uniqueName("t"), TenantMode.MYSQL);
        // The parameter is written live on the cluster so that getConfigUrl has a value to read
        // back.
        obOperatorFactory.createParameterOperator(primary.getId()).setClusterParameter("obconfig_url", "http://cfg/x");
        // The standby row shares the primary's name with a new obClusterId, which makes the
        // primary not standalone.
        ObClusterEntity standby = clusterDaoManager.save(ObClusterEntity.builder().name(primary.getName())
                .obClusterId(clusterDaoManager.generateObClusterId()).type(ObClusterType.STANDBY)
                .status(ObClusterStatus.RUNNING).syncStatus(ObSyncStatus.VALID).origin(ObClusterOrigin.CREATED)
                .obVersion(OB_VERSION).snapshotId(0L).creator(RUN_USER).build());
        // The holder takes the Cluster DTO rather than the entity, so the entity is mapped first.
        Cluster cluster = ClusterModelMapper.toDto(primary);

        // Four units are expected, and they sit only on the IPs of the primary's first two
        // servers.
        assertThat(holder.getObUnits(primary.getId())).extracting(ObUnit::getSvrIp).hasSize(4)
                .containsOnly(primary.getServers().get(0).getIp(), primary.getServers().get(1).getIp());
        assertThat(holder.getConfigUrl(primary.getId())).isEqualTo("http://cfg/x");
        ClusterInfoCacheHolder.ClusterTransportInfo transport = holder.getClusterTransportInfo(cluster);
        // Maximum performance goes with ASYNC as both the transport mode and the transport status.
        assertThat(transport.getProtectionMode()).isEqualTo(ProtectionMode.MAXIMUM_PERFORMANCE);
        assertThat(transport.getRedoTransportMode()).isEqualTo(RedoTransportMode.ASYNC);
        assertThat(transport.getRedoTransportStatus()).isEqualTo(RedoTransportStatus.ASYNC);
        assertThat(holder.getClusterSyncStatus(cluster).getSyncStatus()).isEqualTo(ObSyncStatus.VALID);
        ClusterInfoCacheHolder.ClusterSyncStatus standbySync = holder.getClusterSyncStatus(ClusterModelMapper.toDto(standby));
        assertThat(standbySync.getSyncStatus()).isEqualTo(ObSyncStatus.VALID);
        // The standby reports a consistent time as well as a VALID sync state.
        assertThat(standbySync.getConsistentTime()).isNotNull();
        // The primary's standby status lists only the one standby, by its obClusterId.
        assertThat(holder.getObStandbyStatus(cluster)).extracting(ObStandbyStatus::getClusterId)
                .containsExactly(standby.getObClusterId());
        assertThat(holder.isStandalone(cluster)).isFalse();

        Cluster unknown = new Cluster();
        // Long.MAX_VALUE and a fresh name match no cluster, so every read below falls back instead
        // of throwing.
        unknown.setId(Long.MAX_VALUE);
        unknown.setName(uniqueName("none"));
        unknown.setObClusterId(1L);
        assertThat(holder.getClusterTransportInfo(unknown).getRedoTransportStatus()).isEqualTo(RedoTransportStatus.UNKNOWN);
        assertThat(holder.getClusterSyncStatus(unknown).getSyncStatus()).isEqualTo(ObSyncStatus.UNKNOWN);
        assertThat(holder.getObStandbyStatus(unknown)).isEmpty();
    }
}
