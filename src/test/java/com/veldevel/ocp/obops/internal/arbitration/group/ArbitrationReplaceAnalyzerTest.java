/*
 * Unit tests of ArbitrationReplaceAnalyzer without a database. Beans is pointed at a mocked
 * ApplicationContext that returns a PropertyManager with 80 % cpu and memory limits, and a
 * RemoteExecutorFactory whose agents answer from the hosts map. Each candidate built by
 * arbitration() records its host's load in that map. analyze() passes the candidates, plus the
 * cluster's current service, to the analyzer. The context that Beans held before the test is saved
 * and put back after each test, and the thread pool is shut down.
 */
package com.veldevel.ocp.obops.internal.arbitration.group;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.constant.ob.arbitration.ArbitrationServiceStatus;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.model.arbitration.ObServerArbitrationRecord;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.compute.CheckPortConnectItem;
import com.veldevel.ocp.executor.model.compute.CheckPortConnectResult;
import com.veldevel.ocp.executor.model.compute.HostInfoResult;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The replacement target of a cluster: the first other running service by priority that holds no cluster
 * of the same ob cluster id, has cpu and memory to spare and is reachable from all cluster servers.
 */
class ArbitrationReplaceAnalyzerTest {

    /**
     * Captured when the test instance is built, before setUp replaces it, so that tearDown can
     * restore the static field.
     */
    private final Object realContext = ReflectionTestUtils.getField(Beans.class, "context");
    /**
     * A fixed pool of two threads, passed to the analyzer through AnalyzeDependencies.
     */
    private final ThreadPoolExecutor executor =
            new ThreadPoolExecutor(2, 2, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    /** per host id: cpu %, used memory %, reachable */
    private final Map<Long, Object[]> hosts = new HashMap<>();
    /**
     * Cluster 10 with ob cluster id 5 and one server on host 100; its current service is id 1.
     */
    private ObClusterEntity cluster;

    @BeforeEach
    void setUp() {
        // Both limits are 80. In the busy cases below, a cpu of exactly 80.0 is already skipped,
        // as is memory at 85.0.
        PropertyManager properties = mock(PropertyManager.class);
        when(properties.getArbitrationMaxCpuUsedPercentage()).thenReturn(80);
        when(properties.getArbitrationMaxMemoryUsedPercentage()).thenReturn(80);
        RemoteExecutorFactory agents = mock(RemoteExecutorFactory.class);
        // Builds each agent on demand for the host id it is given.
        when(agents.createAgentExecutor(any())).thenAnswer(call -> agent((Long) call.getArgument(0)));
        ApplicationContext context = mock(ApplicationContext.class);
        when(context.getBean(PropertyManager.class)).thenReturn(properties);
        when(context.getBean(RemoteExecutorFactory.class)).thenReturn(agents);
        // Installs the mocked context in the static field of Beans, so that Beans lookups during
        // the test return these mocks.
        new Beans().setApplicationContext(context);
        cluster = ObClusterEntity.builder().id(10L).name("c1").obClusterId(5L)
                .servers(List.of(ObServerEntity.builder().hostId(100L).build())).build();
        // The current service, id 1, is registered in the hosts map as well; analyze adds it to
        // every candidate list.
        cluster.setArbitrationService(arbitration(1L, 1, 1.0, 10.0));
        hosts.put(100L, new Object[] {1.0, 10.0, true});
    }

    @AfterEach
    void tearDown() {
        executor.shutdownNow();
        ReflectionTestUtils.setField(Beans.class, "context", realContext);
    }

    private AgentExecutor agent(Long hostId) {
        // A host entry holds cpu %, used memory % and a reachable flag. Memory is reported as
        // available = 100 - used out of a total of 100; for example, used 85.0 gives 15 available.
        Object[] host = hosts.get(hostId);
        AgentExecutor agent = mock(AgentExecutor.class);
        when(agent.getRemoteHostInfo()).thenReturn(HostInfoResult.builder().cpuPercent((Double) host[0])
                .availableMemory(100L - ((Double) host[1]).longValue()).totalMemory(100L).build());
        // The reachable flag is read on each call, not when the agent is built, so flipping it in
        // a test changes the answer. False yields one failed item.
        when(agent.checkNetworkConnect(any())).thenAnswer(call -> CheckPortConnectResult.builder()
                .failedList((Boolean) hosts.get(hostId)[2] ? List.of() : List.of(new CheckPortConnectItem()))
                .build());
        return agent;
    }

    /**
     * Builds a RUNNING candidate on port 2882 whose host id equals its own id and which has no
     * clusters, and records its load as reachable.
     */
    private ArbitrationServiceEntity arbitration(Long id, int priority, double cpu, double memory) {
        ArbitrationServiceEntity entity = new ArbitrationServiceEntity();
        entity.setId(id);
        entity.setPriority(priority);
        entity.setStatus(ArbitrationServiceStatus.RUNNING);
        entity.setSvrIp("10.0.0." + id);
        entity.setSvrPort(2882);
        HostEntity host = new HostEntity();
        host.setId(id);
        entity.setHost(host);
        entity.setClusters(new ArrayList<>());
        hosts.put(id, new Object[] {cpu, memory, true});
        return entity;
    }

    /**
     * The inactive record names cluster 10. The checker returns the cluster whenever it receives a
     * non-empty list and nothing otherwise.
     */
    private List<ArbReplaceAnalyzeResult> analyze(ArbitrationServiceEntity... candidates) {
        List<ArbitrationServiceEntity> services = new ArrayList<>(List.of(candidates));
        services.add(cluster.getArbitrationService());
        ObServerArbitrationRecord record = new ObServerArbitrationRecord();
        record.setClusterId(10L);
        return new ArbitrationReplaceAnalyzer(AnalyzeDependencies.builder()
                .checker(servers -> servers.isEmpty() ? List.of() : List.of(cluster))
                .inactiveServers(List.of(record)).arbitrationServices(services).executor(executor).build())
                .analyzeReplaceTarget();
    }

    /**
     * Returns the first result's target id, or null when the analyzer proposes nothing.
     */
    private static Long target(List<ArbReplaceAnalyzeResult> results) {
        return results.isEmpty() ? null : results.get(0).getTargetArbitration().getId();
    }

    @Test
    void firstQualifiedServiceByPriorityWins() {
        // Both candidates qualify. Id 2 has priority 2 and beats id 3 with priority 3, although id
        // 3 comes first in the list, so the lower number wins.
        assertThat(target(analyze(arbitration(3L, 3, 1.0, 10.0), arbitration(2L, 2, 1.0, 10.0)))).isEqualTo(2L);
    }

    @Test
    void busyStoppedUnreachableOrConflictingServicesAreSkipped() {
        // busyCpu fails on cpu, busyMemory on memory and stopped on its status.
        ArbitrationServiceEntity busyCpu = arbitration(2L, 1, 80.0, 10.0);
        ArbitrationServiceEntity busyMemory = arbitration(3L, 2, 1.0, 85.0);
        ArbitrationServiceEntity stopped = arbitration(4L, 3, 1.0, 10.0);
        stopped.setStatus(ArbitrationServiceStatus.STOPPED);
        ArbitrationServiceEntity unreachable = arbitration(5L, 4, 1.0, 10.0);
        // Reachability is checked from the cluster server on host 100. Turning off this flag, not
        // the candidate's own flag, is what makes the fifth candidate fail.
        hosts.get(100L)[2] = false;
        assertThat(target(analyze(busyCpu, busyMemory, stopped, unreachable))).isNull();
        hosts.get(100L)[2] = true;
        // This candidate already serves cluster 11, which has the same ob cluster id 5, so it may
        // not take cluster 10.
        ArbitrationServiceEntity conflicting = arbitration(6L, 5, 1.0, 10.0);
        conflicting.getClusters().add(ObClusterEntity.builder().id(11L).obClusterId(5L).build());
        assertThat(target(analyze(busyCpu, busyMemory, stopped, conflicting))).isNull();
        // A plain qualified candidate is chosen even though its priority of 9 is the highest
        // number, because every candidate with a better priority is disqualified.
        assertThat(target(analyze(busyCpu, conflicting, arbitration(7L, 9, 1.0, 10.0)))).isEqualTo(7L);
    }

    @Test
    void noClusterToReplaceGivesNoTarget() {
        // No cluster comes from the checker and there are no services, so the result is an empty
        // list and no error is raised.
        ObServerArbitrationRecord record = new ObServerArbitrationRecord();
        assertThat(new ArbitrationReplaceAnalyzer(AnalyzeDependencies.builder().checker(servers -> List.of())
                .inactiveServers(List.of(record)).arbitrationServices(List.of()).executor(executor).build())
                .analyzeReplaceTarget()).isEmpty();
    }
}
