/*
 * Integration test of ClusterDaoManagerImpl against the metadb. It covers lookups of cluster, zone
 * and server rows, conditional status and snapshot updates, deleting a zone with its servers, the
 * error codes for failed lookups, and generation of obClusterIds. Clusters built by newCluster
 * come with zones and servers. saveCluster writes a bare RUNNING cluster row through dao.save,
 * used for standby, duplicate primary and hidden clusters. The server id extractor ID is shared by
 * the list assertions.
 */
package com.veldevel.ocp.obops.internal.cluster;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.veldevel.ocp.JobTestSupport;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObSyncStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;

import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ClusterDaoManagerJobTest extends JobTestSupport {

    private static final Function<ObServerEntity, Long> ID = ObServerEntity::getId;

    @Autowired
    private ClusterDaoManagerImpl dao;

    /**
     * The row is saved with snapshot 0 and sync status VALID; it gets no zones or servers, so
     * server and root server lookups on it find nothing.
     */
    private ObClusterEntity saveCluster(String name, Long obClusterId, ObClusterType type, String creator) {
        return dao.save(ObClusterEntity.builder().name(name).obClusterId(obClusterId).type(type)
                .status(ObClusterStatus.RUNNING).syncStatus(ObSyncStatus.VALID).obVersion(OB_VERSION).snapshotId(0L)
                .creator(creator).build());
    }

    /** J16: cluster, zone and server rows are found, checked, updated and deleted; lookups that miss say what. */
    @Test
    void readsAndWritesClusterRows() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 2, 1);
        ObServerEntity s1 = cluster.getServers().get(0);
        ObServerEntity s2 = cluster.getServers().get(1);
        // The standby shares the primary's name and gets a fresh obClusterId. The assertions below
        // expect lookups by that name to pair it with cluster.
        ObClusterEntity standby = saveCluster(cluster.getName(), dao.generateObClusterId(), ObClusterType.STANDBY, RUN_USER);

        assertThat(dao.getServerByIp(s1.getIp()).getId()).isEqualTo(s1.getId());
        // Both address lookups take "ip:port" strings: the first matches the SQL port, the second
        // the server port.
        assertThat(dao.getServerListByIpAndSqlPort(List.of(s1.getIp() + ":" + SQL_PORT))).extracting(ID).containsExactly(s1.getId());
        assertThat(dao.getServerListByAddress(List.of(s2.getIp() + ":" + SVR_PORT))).extracting(ID).containsExactly(s2.getId());
        assertThat(dao.getServersByIdIn(List.of(s1.getId(), s2.getId()))).hasSize(2);
        assertThat(dao.findObServerEntity(cluster.getId(), s2.getId()).getIp()).isEqualTo(s2.getIp());
        assertThat(dao.nullSafeGetServerByHostId(s1.getHostId()).getId()).isEqualTo(s1.getId());
        assertThat(dao.getRootServers(cluster.getId())).hasSize(2);
        assertThat(dao.getPrimaryCluster(standby.getId()).getId()).isEqualTo(cluster.getId());
        assertThat(dao.getStandbyClusters(cluster.getName())).extracting(ObClusterEntity::getId).containsExactly(standby.getId());
        assertThat(dao.isClusterExist(cluster.getName(), cluster.getObClusterId())).isTrue();
        assertThat(dao.isClusterExist(cluster.getId())).isTrue();
        assertThat(dao.getClusterFullVersion().get(cluster.getId())).startsWith(OB_VERSION);
        assertThat(dao.listClusterOverviewsByIds(List.of(cluster.getId(), standby.getId()))).hasSize(2);

        // The cluster is RUNNING. Expecting STOPPED changes no rows and returns 0; expecting
        // RUNNING changes one row to OPERATING and returns 1.
        assertThat(dao.compareAndUpdateStatus(cluster.getId(), ObClusterStatus.OPERATING, ObClusterStatus.STOPPED)).isZero();
        assertThat(dao.compareAndUpdateStatus(cluster.getId(), ObClusterStatus.OPERATING, ObClusterStatus.RUNNING)).isOne();
        // Called with the stored snapshot 0, this changes one row, and the row then reads snapshot
        // 1.
        assertThat(dao.updateClusterSnapshotId(cluster.getId(), 0L)).isOne();
        dao.updateServer(s2.getId(), ObServerStatus.PROCESS_STOPPED);
        ObClusterEntity updated = dao.nullSafeGetCluster(cluster.getId());
        assertThat(updated.getStatus()).isEqualTo(ObClusterStatus.OPERATING);
        assertThat(updated.getSnapshotId()).isOne();
        assertThat(dao.nullSafeGetServer(s2.getId()).getStatus()).isEqualTo(ObServerStatus.PROCESS_STOPPED);

        // Removing zone2 also removes s2, leaving s1 as the cluster's only server.
        dao.deleteZoneAndServer(cluster.getId(), "zone2");
        assertThat(dao.isZoneNotExist(cluster.getId(), "zone2")).isTrue();
        assertThat(dao.getServers(cluster.getId())).extracting(ID).containsExactly(s1.getId());

        // An address without a port is rejected by the address lookup with
        // IllegalArgumentException, while the SQL-port lookup below reports COMMON_UNEXPECTED.
        assertThatThrownBy(() -> dao.getServerListByAddress(List.of("1.2.3.4")))
                .isInstanceOf(java.lang.IllegalArgumentException.class).hasMessage("invalid server address, address = 1.2.3.4");
        assertCode(() -> dao.getServerListByIpAndSqlPort(List.of("1.2.3.4")), ErrorCodes.COMMON_UNEXPECTED);
        // Passing the same id twice is reported as NOT_FOUND.
        assertCode(() -> dao.getServersByIdIn(List.of(s1.getId(), s1.getId())), ErrorCodes.COMMON_NOT_FOUND);
        assertCode(() -> dao.getServerByIp("10.0.0.0"), ErrorCodes.OB_SERVER_IP_NOT_FOUND);
        // A second server on s1's ip with other ports makes the lookup by ip ambiguous.
        dao.save(ObServerEntity.builder().ip(s1.getIp()).port(SVR_PORT + 10).sqlPort(SQL_PORT + 10).cluster(cluster)
                .zone(s1.getZone()).status(ObServerStatus.RUNNING).withRootserver(false).build());
        assertCode(() -> dao.getServerByIp(s1.getIp()), ErrorCodes.OB_SERVER_IP_NOT_UNIQUE);
        assertCode(() -> dao.findObServerEntity(standby.getId(), s1.getId()), ErrorCodes.OB_SERVER_ID_NOT_FOUND);
        assertCode(() -> dao.nullSafeGetZone(cluster.getId(), "zone9"), ErrorCodes.OB_ZONE_NAME_NOT_FOUND);
        assertCode(() -> dao.nullSafeGetServerByHostId(Long.MAX_VALUE), ErrorCodes.OB_SERVER_HOST_ID_NOT_FOUND);
        // The standby has no servers, so it has no root server.
        assertCode(() -> dao.getRootServer(standby.getId()), ErrorCodes.OB_CLUSTER_ROOT_SERVER_NOT_FOUND);
        assertCode(() -> dao.getPrimaryCluster(uniqueName("none")), ErrorCodes.OB_CLUSTER_PRIMARY_NOT_FOUND);
        // A second PRIMARY under the same name makes the primary lookup by name fail as
        // duplicated.
        saveCluster(cluster.getName(), dao.generateObClusterId(), ObClusterType.PRIMARY, RUN_USER);
        assertCode(() -> dao.getPrimaryCluster(cluster.getName()), ErrorCodes.OB_CLUSTER_DUPLICATE_PRIMARY);
    }

    /** J17: new obClusterIds come from the local sequence and jump past every stored id, listed or not. */
    @Test
    void generatesObClusterIds() {
        // A cluster is stored 50 ids past the last generated one and appears in no listing; the
        // next generated id must still be greater than it.
        long first = dao.generateObClusterId();
        ObClusterEntity hidden = saveCluster(uniqueName("c"), first + 50, ObClusterType.PRIMARY, null);

        long next = dao.generateObClusterId();
        assertThat(next).isGreaterThan(hidden.getObClusterId());
        // The local sequence is already past the id just generated. After
        // setObClusterIdFromLocalSequence(sequence + 1, sequence + 10), its next value is at least
        // sequence + 10.
        long sequence = dao.getNextObClusterIdFromLocalSequence();
        assertThat(sequence).isGreaterThan(next);
        dao.setObClusterIdFromLocalSequence(sequence + 1, sequence + 10);
        assertThat(dao.getNextObClusterIdFromLocalSequence()).isGreaterThanOrEqualTo(sequence + 10);
    }
}
