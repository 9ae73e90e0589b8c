/*
 * Drives the compaction services end to end against clusters built by the shared job test support.
 * One test triggers a freeze and polls collection until the new round is stored with its stats. It
 * then reads that round's details, history and top charts, clears the error flag and purges every
 * stored round. Another test patches one setting and checks that it becomes a cluster parameter.
 * The last maps bad input, a killed observer and a standby cluster to their error codes. Each test
 * builds its own cluster, so the tests share no state.
 */
package com.veldevel.ocp.obops.internal.cluster;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.veldevel.ocp.JobTestSupport;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.dao.stats.CompactionStats;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.monitor.model.chart.BarChart;
import com.veldevel.ocp.obops.cluster.CompactionOperateService;
import com.veldevel.ocp.obops.cluster.CompactionService;
import com.veldevel.ocp.obops.cluster.model.ClusterCompaction;
import com.veldevel.ocp.obops.cluster.model.ClusterCompactionSettings;
import com.veldevel.ocp.obops.cluster.model.ClusterCompactionUpdateSettings;
import com.veldevel.ocp.obsdk.operator.compaction.model.ObCompactionStatus;

import java.time.OffsetDateTime;
import java.util.concurrent.locks.LockSupport;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class CompactionJobTest extends JobTestSupport {

    /**
     * Version for the clusters that accept a trigger and an error-flag clear; on an OB_VERSION
     * cluster the clear is refused with OB_CLUSTER_VERSION_NOT_VALID in the bad-input test.
     */
    private static final String V3 = "3.2.4.0";

    @Autowired
    private CompactionOperateService compactionOperateService;
    @Autowired
    private CompactionCollectServiceImpl compactionCollectService;
    @Autowired
    private CompactionService compactionService;
    @Autowired
    private CompactionStatsService compactionStatsService;
    @Autowired
    private CompactionDaoManagerImpl compactionDaoManager;

    /**
     * J17 trigger, J22 periodic collection of the round (saved when new, post-collected once idle), J19 its
     * details (live while merging, recorded once collected), J20 history, J23 charts, J18 clear error flag,
     * J25 purge.
     */
    @Test
    void collectsATriggeredRound() {
        ObClusterEntity cluster = newCluster(V3, 2, 1);
        Long id = cluster.getId();
        // A fresh cluster reports version 1 yet nothing is stored, so the first stored round here
        // is the one the trigger creates.
        assertThat(compactionCollectService.collectForObCluster(id).getVersion()).isEqualTo(1L);
        assertThat(compactionDaoManager.getLatestClusterCompaction(id)).isNull();

        // The trigger freezes the next version, so the collect that follows sees version 2
        // merging, with freeze reason "sys".
        compactionOperateService.triggerCompactionForObCluster(id);
        ClusterCompaction merging = compactionCollectService.collectForObCluster(id);
        assertThat(merging.getVersion()).isEqualTo(2L);
        assertThat(merging.getStatus()).isEqualTo(ObCompactionStatus.MERGING);
        assertThat(merging.getFreezeReason()).isEqualTo("sys");
        // Details are read live while merging: two partitions, none compacted yet, and an
        // estimated end time already set.
        ClusterCompaction live = compactionService.getLatestCompactionDetails(id);
        assertThat(live.getStatus()).isEqualTo(ObCompactionStatus.MERGING);
        assertThat(live.getPartitionCount()).isEqualTo(2L);
        assertThat(live.getCompactedPartitionCount()).isZero();
        assertThat(live.getEstimatedEndTime()).isNotNull();

        // Polls for up to 60 seconds, parking 0.5 seconds between collects, so there are about 120
        // collections at most; the assertion inside fails the test once the deadline passes.
        // Collecting after the park lets the loop condition see the record that this collect
        // wrote.
        long deadline = System.currentTimeMillis() + 60_000;
        while (!compactionDaoManager.getLatestClusterCompaction(id).isStatsCollected()) {
            assertThat(System.currentTimeMillis()).as("round 2 not collected").isLessThan(deadline);
            LockSupport.parkNanos(500_000_000L);
            compactionCollectService.collectForObCluster(id);
        }
        // The stats are marked collected only with the round stored as IDLE.
        assertThat(compactionDaoManager.getLatestClusterCompaction(id).getStatus()).isEqualTo(ObCompactionStatus.IDLE);

        ClusterCompaction latest = compactionService.getLatestCompactionDetails(id);
        assertThat(latest.getVersion()).isEqualTo(2L);
        assertThat(latest.getFreezeReason()).isEqualTo("sys");
        // Both zones carry an end time once the round is stored.
        assertThat(latest.getZones()).hasSize(2).allSatisfy(z -> assertThat(z.getEndTime()).isNotNull());
        assertThat(compactionService.getCompactionDetailsByVersion(id, 2L).getZones()).hasSize(2);
        assertThat(compactionService.listLatestCompletedCompactions(id, 5)).extracting(ClusterCompaction::getVersion)
                .containsExactly(2L);
        // This metric yields two values for this cluster; an unknown metric name is refused with
        // OB_CLUSTER_COMPACTION_STATS_METRIC_UNSUPPORTED in the bad-input test.
        BarChart servers = compactionStatsService.clusterTopStats(id, "server_average_compact_duration", 10);
        assertThat(servers.getValues()).hasSize(2);
        // The ranking across clusters must include this cluster now that its round is stored.
        assertThat(compactionStatsService.clustersTopAvgCompactionDuration(1, 1000))
                .extracting(CompactionStats::getClusterId).contains(id);

        compactionOperateService.clearCompactionErrorFlagForObCluster(id);
        // The flag is read back through the cluster operator, so it is checked on the cluster
        // itself and not in the stored round.
        assertThat(obOperatorFactory.createClusterOperator(id).getClusterCompaction().getMergeError()).isFalse();

        // Purging removes both the cluster rounds and the per-server history of this cluster.
        compactionDaoManager.deleteCompactionInfo(id);
        assertThat(compactionDaoManager.getLatestClusterCompaction(id)).isNull();
        assertThat(compactionDaoManager.listLatestCompletedServerCompactions(id, 5)).isEmpty();
    }

    /** J21: a changed setting becomes the cluster parameter and reads back. */
    @Test
    void patchesCompactionSettings() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        ClusterCompactionUpdateSettings patch = new ClusterCompactionUpdateSettings();
        // Only the zone timeout is set in the patch; the other settings stay unset.
        patch.setZoneCompactionTimeoutHours(7);

        ClusterCompactionSettings patched = compactionService.patchCompactionSettings(cluster.getId(), patch);
        assertThat(patched.getZoneCompactionTimeoutHours()).isEqualTo(7);

        ClusterCompactionSettings read = compactionService.getCompactionSettings(cluster.getId());
        assertThat(read.getZoneCompactionTimeoutHours()).isEqualTo(7);
        // A setting left out of the patch has the same value in the patch response and in a fresh
        // read.
        assertThat(patched.getMajorFreezeDutyTime()).isEqualTo(read.getMajorFreezeDutyTime());
        // The hour count is stored as zone_merge_timeout with an "h" suffix, so 7 becomes "7h";
        // containsOnly requires every returned entry to hold that value.
        assertThat(obOperatorFactory.createParameterOperator(cluster.getId()).getClusterParameter("zone_merge_timeout"))
                .extracting(p -> p.getValue()).containsOnly("7h");
    }

    @Test
    void refusesCompactionCallsOnBadInput() {
        ObClusterEntity v4 = newCluster(OB_VERSION, 1, 1);
        // On an OB_VERSION cluster, clearing the error flag is refused on version grounds.
        assertCode(() -> compactionOperateService.clearCompactionErrorFlagForObCluster(v4.getId()),
                ErrorCodes.OB_CLUSTER_VERSION_NOT_VALID);
        // Version 9 was never stored for this fresh cluster, so the lookup is not found.
        assertCode(() -> compactionService.getCompactionDetailsByVersion(v4.getId(), 9L), ErrorCodes.COMMON_NOT_FOUND);
        assertCode(() -> compactionStatsService.clusterTopStats(v4.getId(), "foo", 3),
                ErrorCodes.OB_CLUSTER_COMPACTION_STATS_METRIC_UNSUPPORTED);
        // An id of -1 matches no cluster.
        assertCode(() -> compactionCollectService.collectForObCluster(-1L), ErrorCodes.OB_CLUSTER_ID_NOT_FOUND);
        // Version 1 is rejected with a plain IllegalArgumentException and no error code; only
        // versions above 1 pass this check.
        assertThatThrownBy(() -> compactionOperateService.serverCompactionsByVersion(v4.getId(), 1L,
                OffsetDateTime.now())).isInstanceOf(IllegalArgumentException.class).hasMessage("version must greater than 1");
        // With the first observer killed and no stored round to show instead, the live details
        // query ends in OB_CLUSTER_COMPACTION_QUERY_TIMEOUT.
        killObserver(v4.getServers().get(0));
        assertCode(() -> compactionService.getLatestCompactionDetails(v4.getId()),
                ErrorCodes.OB_CLUSTER_COMPACTION_QUERY_TIMEOUT);

        ObClusterEntity standby = newCluster(V3, 1, 1);
        // Only the stored type changes to STANDBY, and that alone makes the trigger refused.
        standby.setType(ObClusterType.STANDBY);
        clusterDaoManager.save(standby);
        assertCode(() -> compactionOperateService.triggerCompactionForObCluster(standby.getId()),
                ErrorCodes.OB_CLUSTER_COMPACTION_TRIGGER_PRIMARY_ONLY);
        // The cluster's frozen version is still 1, so the refused trigger froze nothing.
        assertThat(obOperatorFactory.createClusterOperator(standby.getId()).getClusterCompaction().getFrozenVersion())
                .isEqualTo(1L);
    }
}
