/*
 * Integration tests of the multi-cluster adapters with multi-cluster mode switched on through a
 * test property. The record helper writes a metadb cluster into the multi-cluster records through
 * saveToMeta, with a chosen type. Each test records its clusters or tenants before calling the
 * adapter under test. The tests cover delete preparation, two primaries listed under one name, and
 * linking a standby tenant to its primary from the restore source. They also cover the failover
 * pre-check on live, missing and stopped primaries.
 */
package com.veldevel.ocp.obops.internal.cluster;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.veldevel.ocp.JobTestSupport;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.cluster.ObSyncStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.operation.McObClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.McObTenantOperationManager;
import com.veldevel.ocp.core.mc.operation.model.McObCluster;
import com.veldevel.ocp.core.mc.operation.model.McObTenant;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obops.cluster.model.Cluster;
import com.veldevel.ocp.obops.cluster.param.PrimaryClusterInfo;
import com.veldevel.ocp.obops.tenant.model.ObTenantPreCheckResult;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;
import com.veldevel.ocp.obsdk.operator.TenantOperator;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.TestPropertySource;

/** Multi-cluster mode on: this instance is its own leader and holds the mc records. */
@TestPropertySource(properties = "ocp.multi-cluster.enabled=true")
class McModeJobTest extends JobTestSupport {

    @Autowired
    private McObClusterAdapterImpl clusterAdapter;
    @Autowired
    private McObTenantOperationAdapterImpl tenantAdapter;
    @Autowired
    private McObClusterOperationManager mcClusters;
    @Autowired
    private McObTenantOperationManager mcTenants;
    @Autowired
    private ClusterDaoManagerImpl clusterDaoManagerImpl;

    /** Records the metadb cluster in the mc records as the given type (J27). */
    private void record(ObClusterEntity entity, ObClusterType type) {
        // The type is passed in, not read from the entity, so a standby can later be recorded as
        // PRIMARY.
        Cluster cluster = new Cluster();
        cluster.setId(entity.getId());
        cluster.setName(entity.getName());
        cluster.setObClusterId(entity.getObClusterId());
        cluster.setType(type);
        cluster.setObVersion(entity.getObVersion());
        clusterAdapter.saveToMeta(cluster, PASSWORD);
    }

    /** J28: a valid primary with mc standbys can't go; deleting its standby returns the primary's info. */
    @Test
    void prepareDeleteRefusesPrimaryWithStandbys() {
        ObClusterEntity primary = newCluster(OB_VERSION, 1, 1);
        // Root server JSON with the first server's IP and SQL port 2881; it is stored on the
        // primary so the standby's delete preparation can return it verbatim.
        String rootservers = "[{\"svr_ip\":\"" + primary.getServers().get(0).getIp() + "\",\"sql_port\":2881}]";
        clusterDaoManagerImpl.updateRootServerJson(primary.getId(), rootservers);
        // A standby with VALID sync status, recorded below as STANDBY.
        ObClusterEntity standby = newStandbyCluster(primary, ObSyncStatus.VALID);
        record(primary, ObClusterType.PRIMARY);
        record(standby, ObClusterType.STANDBY);

        // The platform's own IllegalArgumentException is named in full, since the unqualified name
        // would mean java.lang's.
        assertThatThrownBy(() -> clusterAdapter.preprocessForDeleteOb(primary))
                .isInstanceOf(com.veldevel.ocp.core.exception.IllegalArgumentException.class)
                .hasMessageContaining("standby still exists");
        // Preparing the standby's delete returns the primary's obClusterId, root server JSON and
        // VPC id.
        PrimaryClusterInfo info = clusterAdapter.preprocessForDeleteOb(standby);

        assertThat(info.getObClusterId()).isEqualTo(primary.getObClusterId());
        assertThat(info.getRootserverJson()).isEqualTo(rootservers);
        assertThat(info.getVpcId()).isEqualTo(primary.getVpc().getId());
    }

    /** J32: of two mc primaries, the one that the other lists as DISABLED is abandoned and loses its record. */
    @Test
    void dualPrimariesAbandonTheDisabledOne() {
        ObClusterEntity kept = newCluster(OB_VERSION, 1, 1);
        // A standby of kept with DISABLED sync status, listed under the same name as kept.
        ObClusterEntity failedOver = newStandbyCluster(kept, ObSyncStatus.DISABLED);
        record(kept, ObClusterType.PRIMARY);

        // With only kept recorded there is no second primary, so its one record remains.
        clusterAdapter.processDualPrimaryClustersMultiMode(kept.getName());
        assertThat(mcClusters.listObClusters(kept.getName())).hasSize(1);

        // Recording failedOver as PRIMARY gives two primaries under one name; kept lists
        // failedOver as DISABLED, so failedOver is the one abandoned.
        record(failedOver, ObClusterType.PRIMARY);
        clusterAdapter.processDualPrimaryClustersMultiMode(kept.getName());

        assertThat(mcClusters.listObClusters(kept.getName())).extracting(McObCluster::getObClusterId)
                .containsExactly(kept.getObClusterId());
        // In metadb the abandoned cluster is ABANDONED with sync status DISABLED, while kept stays
        // RUNNING.
        ObClusterEntity abandoned = clusterDaoManager.nullSafeGetCluster(failedOver.getId());
        assertThat(abandoned.getStatus()).isEqualTo(ObClusterStatus.ABANDONED);
        assertThat(abandoned.getSyncStatus()).isEqualTo(ObSyncStatus.DISABLED);
        assertThat(clusterDaoManager.nullSafeGetCluster(kept.getId()).getStatus()).isEqualTo(ObClusterStatus.RUNNING);
    }

    /** J33: a standby recorded without its primary is linked to it through its log restore source. */
    @Test
    void linksStandbyToPrimaryFromRestoreSource() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        record(cluster, ObClusterType.PRIMARY);
        ObTenantEntity primary = newTenant(cluster, uniqueName("p"), TenantMode.MYSQL);
        // The primary tenant is recorded with its unit info so that the standby can be linked to
        // it.
        tenantAdapter.saveMcObTenantInfo(primary);
        tenantAdapter.updateUnitInfo(primary);
        ObTenantEntity standby = newStandbyTenant(cluster, uniqueName("s"), primary);
        // Clears the standby's primary link and transport mode in metadb; the cast picks the
        // entity overload for the null.
        tenantDaoManager.updatePrimaryTenant(standby.getId(), (ObTenantEntity) null);
        tenantDaoManager.updateLogTransportMode(standby.getId(), null);
        // Reloaded so that the entity saved to the records carries the cleared fields.
        standby = tenantDaoManager.nullSafeGetTenant(standby.getId());
        tenantAdapter.saveMcObTenantInfo(standby);

        TenantOperator operator = obOperatorFactory.createObOperator(cluster.getId()).tenant();
        // The standby is read from the cluster, and its restore source leads back to the primary.
        tenantAdapter.buildPrimaryStandbyRelations(operator, operator.getTenant(standby.getName()), standby);

        McObTenant linked = mcTenants.getMcObTenant(cluster.getName(), standby.getName());
        // The record gets the primary's id, NETWORK transport mode and access points, and the
        // metadb primary link is restored.
        assertThat(linked.getPrimaryTenantId()).isEqualTo(primary.getId());
        assertThat(linked.getLogTransportMode()).isEqualTo(LogTransportMode.NETWORK);
        ObTenantEntity saved = tenantDaoManager.nullSafeGetTenant(standby.getId());
        assertThat(saved.getPrimaryTenant().getId()).isEqualTo(primary.getId());
        assertThat(linked.getAccessPoints()).isNotEmpty();
    }

    /** J36: failover needs a dead primary; a live one, or none recorded, fails the pre-check. */
    @Test
    void failoverCheckRefusesLiveOrMissingPrimary() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        record(cluster, ObClusterType.PRIMARY);
        ObTenantEntity primary = newTenant(cluster, uniqueName("p"), TenantMode.MYSQL);
        ObTenantEntity standby = newStandbyTenant(cluster, uniqueName("s"), primary);
        tenantAdapter.saveMcObTenantInfo(primary);
        tenantAdapter.saveMcObTenantInfo(standby);

        // The primary is live, so the check adds one PRIMARY_TENANT_ALIVE result and is no longer
        // valid.
        ObTenantPreCheckResult alive = new ObTenantPreCheckResult();
        tenantAdapter.checkPrimaryTenantNotAliveWhenFailover(standby, alive);
        // A plain tenant with no primary gives PRIMARY_TENANT_NOT_FOUND.
        ObTenantEntity unrecorded = newTenant(cluster, uniqueName("u"), TenantMode.MYSQL);
        ObTenantPreCheckResult missing = new ObTenantPreCheckResult();
        tenantAdapter.checkPrimaryTenantNotAliveWhenFailover(unrecorded, missing);

        assertThat(alive.isValid()).isFalse();
        assertThat(alive.getCheckResults()).extracting(ObTenantPreCheckResult.PreCheckResult::getErrorCode)
                .containsExactly(ErrorCodes.OB_STANDBY_TENANT_PRIMARY_TENANT_ALIVE.getCode());
        assertThat(missing.getCheckResults()).extracting(ObTenantPreCheckResult.PreCheckResult::getErrorCode)
                .containsExactly(ErrorCodes.OB_STANDBY_TENANT_PRIMARY_TENANT_NOT_FOUND.getCode());
        // Both tenants sit in the same cluster.
        assertThat(tenantAdapter.isPrimaryTenantInSameCluster(standby)).isTrue();

        // every observer of the primary's cluster stopped: the primary is not alive, the check adds nothing
        ObClusterEntity other = newCluster(OB_VERSION, 1, 1);
        record(other, ObClusterType.PRIMARY);
        // A standby in another recorded cluster, whose primary is in the first cluster.
        ObTenantEntity remote = newStandbyTenant(other, uniqueName("s"), primary);
        tenantAdapter.saveMcObTenantInfo(remote);
        // Stops the first observer of the primary's cluster.
        killObserver(cluster.getServers().get(0));
        ObTenantPreCheckResult stopped = new ObTenantPreCheckResult();
        tenantAdapter.checkPrimaryTenantNotAliveWhenFailover(remote, stopped);
        assertThat(stopped.getCheckResults()).isEmpty();
    }
}
