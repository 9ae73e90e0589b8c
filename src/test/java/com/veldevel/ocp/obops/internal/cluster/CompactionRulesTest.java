/*
 * Unit tests of the compaction rules, run without a Spring context. The model mapper is called
 * directly, and the two service implementations are built with new and given Mockito mocks through
 * ReflectionTestUtils, by private field name. The tests cover when a zone or a round counts as
 * ended and how a live round relabels zones still on the previous version. They also cover how
 * details fall back to the stored round, with zone statuses derived from its times, when the live
 * query fails.
 */
package com.veldevel.ocp.obops.internal.cluster;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterCompactionEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneCompactionEntity;
import com.veldevel.ocp.obops.cluster.CompactionOperateService;
import com.veldevel.ocp.obops.cluster.model.ClusterCompaction;
import com.veldevel.ocp.obops.cluster.model.ZoneCompaction;
import com.veldevel.ocp.obops.internal.cluster.helper.CompactionModelMapper;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObClusterCompaction;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObZone;
import com.veldevel.ocp.obsdk.operator.compaction.model.ObCompactionStatus;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import java.time.OffsetDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/** How compaction rounds are read from the cluster, mapped and shown from the record. */
class CompactionRulesTest {

    /**
     * Fixed start shared by every zone the helper builds, so a zone's duration is its end minus
     * T0.
     */
    private static final OffsetDateTime T0 = OffsetDateTime.parse("2024-05-01T02:00:00+08:00");

    /**
     * Builds a zone whose merge started at T0; its broadcast and merged versions decide whether
     * the mapper gives it an end.
     */
    private static ObZone zone(String name, long broadcast, long merged, String status, OffsetDateTime end) {
        return ObZone.builder().zone(name).broadcastVersion(broadcast).lastMergedVersion(merged).mergeStatus(status)
                .mergeStartTime(T0).lastMergedTime(end).build();
    }

    @Test
    void zoneHasAnEndOnlyOnceItMergedItsBroadcastVersion() {
        // Broadcast 5 equals merged 5, so the zone has ended: an end three minutes after T0 gives
        // 180 seconds, and the cluster id 7 is copied onto the entity.
        ObZoneCompactionEntity done = CompactionModelMapper.toEntity(zone("z1", 5, 5, "IDLE", T0.plusMinutes(3)), 7L);
        assertThat(done.getVersion()).isEqualTo(5L);
        assertThat(done.getEndTime()).isEqualTo(T0.plusMinutes(3));
        assertThat(done.getDurationSeconds()).isEqualTo(180L);
        assertThat(done.getClusterId()).isEqualTo(7L);
        // Merged 5 lags broadcast 6, so the zone is still merging and has neither an end nor a
        // duration.
        ObZoneCompactionEntity running = CompactionModelMapper.toEntity(zone("z2", 6, 5, "MERGING", T0), 7L);
        assertThat(running.getStatus()).isEqualTo(ObCompactionStatus.MERGING);
        assertThat(running.getEndTime()).isNull();
        assertThat(running.getDurationSeconds()).isNull();

        // The round takes its version from the frozen version, 6, and its status from the merge
        // status string.
        ObClusterCompactionEntity round = CompactionModelMapper.toEntity(ObClusterCompaction.builder()
                .frozenVersion(6L).globalBroadcastVersion(6L).mergeStatus("MERGING").build());
        assertThat(round.getVersion()).isEqualTo(6L);
        assertThat(round.getStatus()).isEqualTo(ObCompactionStatus.MERGING);
    }

    @Test
    void liveRoundRelabelsLaggingZonesAndEndsOnlyWhenIdle() {
        SystemObOperatorFactory factory = mock(SystemObOperatorFactory.class);
        ClusterOperator operator = mock(ClusterOperator.class);
        when(factory.createClusterOperator(1L)).thenReturn(operator);
        CompactionOperateServiceImpl service = new CompactionOperateServiceImpl();
        // The name must match the private field in CompactionOperateServiceImpl, or setField
        // throws.
        ReflectionTestUtils.setField(service, "systemUserObOperatorFactory", factory);
        when(operator.getClusterCompaction()).thenReturn(ObClusterCompaction.builder().frozenVersion(6L)
                .mergeStatus("IDLE").build());
        // z1 has merged version 6, while z2 is still at 5 from a run a day earlier.
        when(operator.listZones()).thenReturn(List.of(zone("z1", 6, 6, "IDLE", T0.plusMinutes(5)),
                zone("z2", 5, 5, "IDLE", T0.minusDays(1))));

        ObClusterCompactionEntity round = service.currentCompactionWithZones(1L);
        // Every zone is labelled with the round's version 6, z2 included, and z2's start from the
        // earlier run is dropped.
        assertThat(round.getZones()).extracting(ObZoneCompactionEntity::getVersion).containsOnly(6L);
        assertThat(round.getZones().get(1).getStartTime()).isNull();
        // The round starts at z1's start, T0, and, with the cluster IDLE, ends at z1's end, five
        // minutes later.
        assertThat(round.getStartTime()).isEqualTo(T0);
        assertThat(round.getEndTime()).isEqualTo(T0.plusMinutes(5));

        // The same zones under a MERGING cluster give the round no end.
        when(operator.getClusterCompaction()).thenReturn(ObClusterCompaction.builder().frozenVersion(6L)
                .mergeStatus("MERGING").build());
        assertThat(service.currentCompactionWithZones(1L).getEndTime()).isNull();
        // A null version fails at once with a NullPointerException carrying "version is null".
        assertThatThrownBy(() -> service.obTenantIdOfFrozenEvent(1L, null, T0))
                .isInstanceOf(NullPointerException.class).hasMessage("version is null");
    }

    @Test
    void unreachableClusterShowsTheRecordedRoundWithZoneStatuses() {
        CompactionDaoManagerImpl dao = mock(CompactionDaoManagerImpl.class);
        CompactionOperateService operate = mock(CompactionOperateService.class);
        I18nService i18n = mock(I18nService.class);
        // The i18n mock returns its key, so messages need no resource bundle.
        when(i18n.i18n(anyString())).thenAnswer(a -> a.getArgument(0));
        CompactionServiceImpl service = new CompactionServiceImpl();
        ReflectionTestUtils.setField(service, "compactionDaoManager", dao);
        ReflectionTestUtils.setField(service, "compactionOperateService", operate);
        ReflectionTestUtils.setField(service, "i18nService", i18n);
        // The live query throws on every call here.
        when(operate.currentCompactionWithZones(1L)).thenThrow(new IllegalStateException("no connection"));

        // With no round stubbed yet, the dao mock returns null, so there is nothing to fall back
        // to and the failure becomes OB_CLUSTER_COMPACTION_QUERY_TIMEOUT.
        assertThatThrownBy(() -> service.getLatestCompactionDetails(1L)).isInstanceOfSatisfying(OcpException.class,
                e -> assertThat(e.getErrorCode()).isEqualTo(ErrorCodes.OB_CLUSTER_COMPACTION_QUERY_TIMEOUT));

        ObClusterCompactionEntity recorded = ObClusterCompactionEntity.builder().clusterId(1L).version(6L)
                .freezeReason("DAILY_MERGE").build();
        // z1 has a start and an end, z2 only a start, and z3 neither.
        ObClusterCompactionEntity withZones = ObClusterCompactionEntity.builder().clusterId(1L).version(6L)
                .freezeReason("DAILY_MERGE").zones(List.of(
                        ObZoneCompactionEntity.builder().zoneName("z1").version(6L).startTime(T0).endTime(T0).build(),
                        ObZoneCompactionEntity.builder().zoneName("z2").version(6L).startTime(T0).build(),
                        ObZoneCompactionEntity.builder().zoneName("z3").version(6L).build())).build();
        when(dao.getLatestClusterCompaction(1L)).thenReturn(recorded);
        // The stored round is reloaded with its zones by its version, 6.
        when(dao.nullSafeGetCompactionWithZones(1L, 6L)).thenReturn(withZones);

        ClusterCompaction shown = service.getLatestCompactionDetails(1L);
        assertThat(shown.getFreezeReason()).isEqualTo("DAILY_MERGE");
        // Statuses come from the times: an end gives IDLE, a start without an end gives MERGING,
        // and no start at all gives IDLE.
        assertThat(shown.getZones()).extracting(ZoneCompaction::getStatus).containsExactly(ObCompactionStatus.IDLE,
                ObCompactionStatus.MERGING, ObCompactionStatus.IDLE);
    }
}
