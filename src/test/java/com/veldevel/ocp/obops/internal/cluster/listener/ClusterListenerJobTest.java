/*
 * Job test of the clean-up that runs when a cluster is deleted, driven through
 * ClusterServiceImpl.deleteClusterRelatedInfo. The test first creates the related data that
 * clean-up must remove: a parameter change, organization bindings of the cluster and its tenant, a
 * cached OB version and an active metric exporter. It also adds a standby under the same name,
 * which holds back credential removal. The steps run in a set order, because each later call
 * checks what an earlier one left behind. At the end, an InvalidateObVersionEvent is published.
 */
package com.veldevel.ocp.obops.internal.cluster.listener;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.JobTestSupport;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.cluster.ObSyncStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterParameterChangeRepository;
import com.veldevel.ocp.core.security.organization.OrganizationService;
import com.veldevel.ocp.obops.cluster.event.InvalidateObVersionEvent;
import com.veldevel.ocp.obops.internal.cluster.ClusterServiceImpl;
import com.veldevel.ocp.obops.parameter.ClusterParameterService;
import com.veldevel.ocp.obops.parameter.param.SetClusterParameterParam;
import com.veldevel.ocp.obsdk.connector.ObConnectTemplate;
import com.veldevel.ocp.service.credential.CredentialService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.test.util.ReflectionTestUtils;

class ClusterListenerJobTest extends JobTestSupport {

    /**
     * This organization's CLUSTER and TENANT resource lists are checked after deletion.
     */
    private static final long ORGANIZATION = 10000000L;

    @Autowired
    private ClusterServiceImpl clusterService;
    @Autowired
    private ClusterParameterService clusterParameterService;
    @Autowired
    private ObClusterParameterChangeRepository parameterChangeRepository;
    @Autowired
    private OrganizationService organizationService;
    @Autowired
    private CredentialService credentialService;
    @Autowired
    private ApplicationEventPublisher eventPublisher;

    /**
     * Reads the private static OB_VERSIONS map of ObConnectTemplate by reflection. The test writes
     * an entry into it and later checks that the entry is removed.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, String> cachedObVersions() {
        return (Map<String, String>) ReflectionTestUtils.getField(ObConnectTemplate.class, "OB_VERSIONS");
    }

    /**
     * True while any OB-type credential is stored for this cluster id.
     */
    private boolean hasCredentials(ObClusterEntity cluster) {
        return !credentialService.listCredentials(AccessTargetType.OB, List.of(cluster.getId())).isEmpty();
    }

    /**
     * J39, J40: a deleted cluster loses its parameter changes, organization bindings, cached version and exporters;
     * its logins go only when not retained and no other cluster has its name.
     */
    @Test
    void cleansUpAfterClusterDeleted() throws IOException {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        ObTenantEntity tenant = newTenant(cluster, uniqueName("t"), TenantMode.MYSQL);
        // Changing a parameter records a change row that the clean-up must remove.
        clusterParameterService.batchUpdateParameters(cluster.getId(),
                List.of(SetClusterParameterParam.builder().name("enable_rebalance").value("False").build()));
        cachedObVersions().put(cluster.getName(), OB_VERSION);
        ObClusterEntity namesake = clusterDaoManager.save(ObClusterEntity.builder().name(cluster.getName())
                .obClusterId(clusterDaoManager.generateObClusterId()).type(ObClusterType.STANDBY)
                .status(ObClusterStatus.RUNNING).syncStatus(ObSyncStatus.VALID).obVersion(OB_VERSION).snapshotId(0L)
                .creator(RUN_USER).build());

        // With true as the second argument, clean-up runs but the credentials stay, as asserted
        // further down.
        clusterService.deleteClusterRelatedInfo(cluster.getId(), true);
        assertThat(parameterChangeRepository.findAll()).noneMatch(c -> cluster.getId().equals(c.getClusterId()));
        assertThat(organizationService.listResourceIds(ORGANIZATION, "CLUSTER")).doesNotContain(cluster.getId());
        assertThat(organizationService.listResourceIds(ORGANIZATION, "TENANT")).doesNotContain(tenant.getId());
        assertThat(cachedObVersions()).doesNotContainKey(cluster.getName());
        String ip = cluster.getServers().get(0).getIp();
        // The agent's state file for the server's IP must show the metric exporter switched off.
        assertThat(Files.readString(Paths.get(System.getProperty("java.io.tmpdir"), "ocp-agent-stub", ip, "state",
                "modules.properties"))).contains("ob.metric.exporter=inactive");
        assertThat(hasCredentials(cluster)).isTrue();

        // The single-argument overload still keeps the credentials while the same-name standby
        // exists.
        clusterService.deleteClusterRelatedInfo(cluster.getId());
        assertThat(hasCredentials(cluster)).isTrue();
        clusterDaoManager.deleteCluster(namesake.getId());
        // With the namesake deleted, the same call now removes the credentials.
        clusterService.deleteClusterRelatedInfo(cluster.getId());
        assertThat(hasCredentials(cluster)).isFalse();

        // No assertion follows: the event only has to be handled without throwing.
        eventPublisher.publishEvent(new InvalidateObVersionEvent());
    }
}
