package com.veldevel.ocp.obops.internal.cluster.helper;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.cluster.ObSyncStatus;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.obops.cluster.ClusterService;
import com.veldevel.ocp.obops.cluster.model.Cluster;
import com.veldevel.ocp.obops.cluster.model.ClusterInfo;
import com.veldevel.ocp.obops.common.model.ObClusterPreCheckResult;
import com.veldevel.ocp.obsdk.enums.ProtectionMode;
import com.veldevel.ocp.obsdk.operator.cluster.model.SwitchOverInfo;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Failover and switchover pre-checks: type first, then status, operation, sync, version and protection rules. */
class SwitchPreCheckRulesTest {

    private final ClusterService clusterService = mock(ClusterService.class);
    /**
     * The checker is built directly around the mock with a real I18nService, so failed items can
     * be compared as rendered text.
     */
    private final ObClusterOperationChecker checker =
            ObClusterOperationChecker.newInstance(clusterService, new I18nService());
    private ClusterInfo standby;
    private Cluster primary;

    /**
     * Gives every cluster the name "c1" and an obClusterId of ten times its id. Ids 1, 2 and 3
     * therefore show up as 10, 20 and 30 in the messages.
     */
    private static <T extends Cluster> T cluster(T c, long id, ObClusterType type, ObClusterStatus status) {
        c.setId(id);
        c.setName("c1");
        c.setObClusterId(id * 10);
        c.setType(type);
        c.setStatus(status);
        c.setSyncStatus(ObSyncStatus.VALID);
        c.setObVersion("3.2.3.0");
        c.setProtectionMode(ProtectionMode.MAXIMUM_PERFORMANCE);
        return c;
    }

    @BeforeEach
    void setUp() {
        primary = cluster(new Cluster(), 1, ObClusterType.PRIMARY, ObClusterStatus.STOPPED);
        standby = cluster(new ClusterInfo(), 2, ObClusterType.STANDBY, ObClusterStatus.RUNNING);
        standby.setPrimaryCluster(primary);
        // The standby is looked up by id 2, and the standbys are looked up by the shared name
        // "c1".
        when(clusterService.getClusterInfo(2L)).thenReturn(standby);
        when(clusterService.getStandbyClusters("c1")).thenReturn(List.of(standby));
        // Every cluster reports TO STANDBY and has no running backup, which keeps the switchover
        // baseline valid.
        when(clusterService.getSwitchOverInfo(anyLong()))
                .thenReturn(SwitchOverInfo.builder().switchoverStatus("TO STANDBY").build());
        when(clusterService.listRunningDataBackupTasks(anyLong())).thenReturn(List.of());
        when(clusterService.listRunningLogBackupTasks(anyLong())).thenReturn(List.of());
    }

    @Test
    void failoverOfAPrimaryStopsAtTheTypeCheck() {
        when(clusterService.getClusterInfo(1L)).thenReturn(cluster(new ClusterInfo(), 1, ObClusterType.PRIMARY,
                ObClusterStatus.RUNNING));

        ObClusterPreCheckResult result = checker.failoverPreCheck(1L);

        assertThat(result.isValid()).isFalse();
        assertThat(result.getFailedItems()).containsExactly(
                "Cluster 1 has type PRIMARY, which does not allow this operation");
        // A wrong type ends the check before the operation lookup, so isInOperation is never
        // called.
        verify(clusterService, never()).isInOperation(anyLong());
    }

    @Test
    void failoverPassesWithStoppedPrimaryAndSyncedStandbys() {
        assertThat(checker.failoverPreCheck(2L).isValid()).isTrue();
    }

    @Test
    void failoverCollectsEveryFailedRule() {
        // Each of the next changes breaks exactly one rule. Those rules are the primary's status,
        // the operation in progress, a second standby with obClusterId 30 in FAILOVER with sync
        // DISABLED, and version 2.2.70, which is below 2.2.76.
        primary.setStatus(ObClusterStatus.RUNNING);
        when(clusterService.isInOperation(2L)).thenReturn(true);
        Cluster other = cluster(new Cluster(), 3, ObClusterType.STANDBY, ObClusterStatus.FAILOVER);
        other.setSyncStatus(ObSyncStatus.DISABLED);
        when(clusterService.getStandbyClusters("c1")).thenReturn(List.of(standby, other));
        standby.setObVersion("2.2.70");

        ObClusterPreCheckResult result = checker.failoverPreCheck(2L);

        // All five failures are reported rather than only the first, in the order status,
        // operation, existing cluster, sync, version.
        assertThat(result.getFailedItems()).containsExactly(
                "Cluster c1:10 is in status RUNNING, which does not allow this operation",
                "The cluster still has an operation in progress",
                "Cluster c1 with obClusterId 30 already exists",
                "Cluster c1 (30) has invalid synchronization status DISABLED",
                "Cluster c1 20 does not meet the version requirement 2.2.76");
    }

    @Test
    void switchoverNeedsToStandbyStatusAndNoRunningBackupButToleratesUnknownProtection() {
        primary.setStatus(ObClusterStatus.RUNNING);
        // An UNKNOWN protection mode on the primary does not fail the switchover.
        primary.setProtectionMode(ProtectionMode.UNKNOWN);
        assertThat(checker.switchoverPreCheck(2L).isValid()).isTrue();

        // The status and the backup tasks are stubbed for id 1, the primary, which is where the
        // checker reads them. The status NOT ALLOWED appears in the message as NOT_ALLOWED.
        when(clusterService.getSwitchOverInfo(1L))
                .thenReturn(SwitchOverInfo.builder().switchoverStatus("NOT ALLOWED").switchoverInfo("LOG").build());
        when(clusterService.listRunningLogBackupTasks(1L)).thenReturn(List.of(
                new com.veldevel.backup.core.obsdk.model.ObLogBackupTask()));

        assertThat(checker.switchoverPreCheck(2L).getFailedItems()).containsExactly(
                "Cluster c1 is not ready for switchover, status NOT_ALLOWED, info LOG",
                "A LOG_BACKUP task is running");
    }
}
