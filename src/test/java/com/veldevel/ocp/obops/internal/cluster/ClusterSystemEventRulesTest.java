/*
 * Unit tests for ClusterSystemEventServiceImpl with every collaborator mocked and set by
 * reflection, so neither a cluster nor a database is needed. One test stores two events, one of
 * them matched by module and event to a template, and checks how descriptions and messages are
 * built. The other stubs the last stored event and the pages of root service events, then checks
 * where sync starts and what it saves. Cluster id 1 is the only id the mocked factory answers.
 */
package com.veldevel.ocp.obops.internal.cluster;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.veldevel.ocp.core.i18n.I18nFieldResolver;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterSystemEventTemplateEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterSystemEventTemplateRepository;
import com.veldevel.ocp.core.monitordb.repo.ob.ObClusterServerEventRepository;
import com.veldevel.ocp.core.monitordb.repo.ob.ObClusterSystemEventEntity;
import com.veldevel.ocp.core.monitordb.repo.ob.ObClusterSystemEventRepository;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.obops.cluster.model.ClusterSystemEvent;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.RootServiceEvent;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.test.util.ReflectionTestUtils;

/** Cluster events: copied from the cluster page by page, shown with localized text from templates. */
class ClusterSystemEventRulesTest {

    /**
     * Stored event repository, stubbed per test for queries and checked for what saveAll receives.
     */
    private final ObClusterSystemEventRepository events = mock(ObClusterSystemEventRepository.class);
    /**
     * Resolves template i18n keys to text; the first test's stubs choose the returned strings.
     */
    private final I18nFieldResolver resolver = mock(I18nFieldResolver.class);
    /**
     * Cluster operator handed out by the mocked factory for cluster 1; it serves the pages of root
     * service events.
     */
    private final ClusterOperator operator = mock(ClusterOperator.class);
    private final ClusterSystemEventServiceImpl service = new ClusterSystemEventServiceImpl();

    /**
     * Only one template exists, for root_service/start_rootservice. init is called only after
     * every collaborator is set, so anything it reads from them is already in place.
     */
    ClusterSystemEventRulesTest() {
        ObClusterSystemEventTemplateRepository templates = mock(ObClusterSystemEventTemplateRepository.class);
        when(templates.findAll()).thenReturn(List.of(ObClusterSystemEventTemplateEntity.builder()
                .module("root_service").event("start_rootservice").descriptionI18nKey("k.desc")
                .messageTemplateI18nKey("k.msg").build()));
        SystemObOperatorFactory factory = mock(SystemObOperatorFactory.class);
        when(factory.createClusterOperator(1L)).thenReturn(operator);
        ReflectionTestUtils.setField(service, "systemEventRepository", events);
        ReflectionTestUtils.setField(service, "serverEventRepository", mock(ObClusterServerEventRepository.class));
        ReflectionTestUtils.setField(service, "systemEventTemplateRepository", templates);
        ReflectionTestUtils.setField(service, "i18nFieldResolver", resolver);
        ReflectionTestUtils.setField(service, "obOperatorFactory", factory);
        ReflectionTestUtils.setField(service, "propertyManager", mock(PropertyManager.class));
        service.init();
    }

    private static ObClusterSystemEventEntity stored(String module, String event) {
        return ObClusterSystemEventEntity.builder().clusterId(1L).module(module).event(event)
                .properties(Map.of("server", "1.1.1.1:2882")).build();
    }

    @Test
    void eventsWithATemplateAreLocalizedOthersDescribeThemselves() {
        when(resolver.resolve(eq("k.desc"), any())).thenReturn("Root service started");
        // ${server} matches a stored property and is replaced, while ${zone} has none and is left
        // as written.
        when(resolver.resolve(eq("k.msg"), any())).thenReturn("Root service started on ${server} (${zone})");
        when(events.findAllByClusterAndTimeAndModuleAndEvent(eq(1L), any(), any(), any(), any(), any()))
                .thenReturn(new PageImpl<>(List.of(stored("root_service", "start_rootservice"),
                        stored("daily_merge", "merging"))));

        List<ClusterSystemEvent> page = service.findSystemEvents(1L, null, null, null, null, Pageable.unpaged())
                .getContent();
        assertThat(page.get(0).getDescription()).isEqualTo("Root service started");
        assertThat(page.get(0).getMessage()).isEqualTo("Root service started on 1.1.1.1:2882 (${zone})");
        // Without a template, the description is module and event joined by a space, and the
        // message lists the properties as key: value.
        assertThat(page.get(1).getDescription()).isEqualTo("daily_merge merging");
        assertThat(page.get(1).getMessage()).isEqualTo("server: 1.1.1.1:2882");
        // Meta lists only templated events, so daily_merge, found only in stored data, is absent.
        assertThat(service.findSystemEventMeta(1L).getModules()).singleElement()
                .satisfies(m -> assertThat(m.getEvents()).containsExactly("start_rootservice"));
    }

    @Test
    void syncContinuesFromTheLastStoredEventAndPagesUntilEmpty() {
        // Timestamp of the newest stored event; sync must resume from exactly this instant.
        OffsetDateTime last = OffsetDateTime.parse("2024-05-01T02:00:00+00:00");
        when(events.findFirstByClusterIdOrderByTimestampDesc(1L)).thenReturn(Optional.of(
                ObClusterSystemEventEntity.builder().timestamp(last).build()));
        // One event a minute later. name2 is empty, so the name2/value2 pair is dropped and only
        // frozen_version=6 is kept as a property.
        RootServiceEvent event = RootServiceEvent.builder().gmtCreate(Timestamp.from(last.plusMinutes(1).toInstant()))
                .module("major_freeze").event("start_major_freeze").name1("frozen_version").value1("6")
                .name2("").value2("x").extraInfo("").build();
        // Offset 0 returns the single event, and offset 1000, the next page at a page size of
        // 1000, returns nothing, so no events are left after the first page.
        when(operator.listRootServiceEvents(any(), any(), any(), anyInt(), eq(0))).thenReturn(List.of(event));
        when(operator.listRootServiceEvents(any(), any(), any(), anyInt(), eq(1000))).thenReturn(List.of());

        service.syncSystemEvents(1L);
        ArgumentCaptor<Timestamp> from = ArgumentCaptor.forClass(Timestamp.class);
        // The first call asks for 1000 rows from offset 0; the start time it received is captured
        // and compared below.
        verify(operator).listRootServiceEvents(from.capture(), any(), any(), eq(1000), eq(0));
        assertThat(from.getValue().toInstant()).isEqualTo(last.toInstant());
        @SuppressWarnings("unchecked")
        ArgumentCaptor<List<ObClusterSystemEventEntity>> saved = ArgumentCaptor.forClass(List.class);
        // saveAll runs exactly once, with the converted events, and each event's timestamp comes
        // from gmtCreate.
        verify(events).saveAll(saved.capture());
        assertThat(saved.getValue()).singleElement().satisfies(e -> {
            assertThat(e.getProperties()).containsExactly(Map.entry("frozen_version", "6"));
            assertThat(e.getTimestamp().toInstant()).isEqualTo(last.plusMinutes(1).toInstant());
        });
    }
}
