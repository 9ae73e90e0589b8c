/*
 * Integration tests of the multi-cluster adapters with multi-cluster mode left off. Each call that
 * needs a multi-cluster collaborator is expected to throw UnexpectedException naming the null
 * collaborator. Calls with nothing to do in this mode return quietly or leave their input as it
 * was. The failover context test works on in-memory entities only and needs no stored cluster.
 */
package com.veldevel.ocp.obops.internal.cluster;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.veldevel.ocp.JobTestSupport;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.obops.cluster.model.Cluster;
import com.veldevel.ocp.obops.cluster.model.TakeOverClusterPreCheckResult;
import com.veldevel.ocp.obops.cluster.model.WithRemote;
import com.veldevel.ocp.obops.cluster.param.CreateObClusterParam;
import com.veldevel.ocp.obops.tenant.model.TenantInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.assertj.core.api.ThrowableAssert.ThrowingCallable;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Multi-cluster mode is off here (the default): the adapters refuse what needs other platform instances. */
class McAdapterJobTest extends JobTestSupport {

    @Autowired
    private McObClusterAdapterImpl clusterAdapter;
    @Autowired
    private McObTenantOperationAdapterImpl tenantAdapter;

    /**
     * Expects UnexpectedException with a message containing "<missing> is null", where missing is
     * the collaborator field that is absent without multi-cluster mode.
     */
    private static void refusedWithoutMc(ThrowingCallable call, String missing) {
        assertThatThrownBy(call).isInstanceOf(UnexpectedException.class).hasMessageContaining(missing + " is null");
    }

    /**
     * In-memory entity holding only an id and an obClusterId; it is never saved.
     */
    private static ObClusterEntity cluster(long id, long obClusterId) {
        return ObClusterEntity.builder().id(id).obClusterId(obClusterId).build();
    }

    /** J25-J27, J29, J30: creation, take-over, move-out, record sync, remote views and remote access need mc. */
    @Test
    void clusterJobsNeedMultiClusterMode() {
        ObClusterEntity entity = newCluster(OB_VERSION, 1, 1);
        Cluster cluster = new Cluster();
        cluster.setName(entity.getName());
        CreateObClusterParam create = new CreateObClusterParam();
        create.setType(ObClusterType.PRIMARY);
        create.setName(entity.getName());

        // Creation, take-over and move-out checks, record sync, version update, remote standby
        // listing and attach all need ocpClusterManager.
        refusedWithoutMc(() -> clusterAdapter.preprocessForCreateOb(create), "ocpClusterManager");
        refusedWithoutMc(() -> clusterAdapter.takeOverPreCheckForStandby(TakeOverClusterPreCheckResult.builder()
                .clusterName(entity.getName()).obClusterId(entity.getObClusterId()).build()), "ocpClusterManager");
        refusedWithoutMc(() -> clusterAdapter.moveOutPreCheckForStandby(entity), "ocpClusterManager");
        refusedWithoutMc(() -> clusterAdapter.saveToMeta(cluster, PASSWORD), "ocpClusterManager");
        refusedWithoutMc(() -> clusterAdapter.updateMcObClusterVersion(entity, "4.2.2.0"), "ocpClusterManager");
        refusedWithoutMc(() -> clusterAdapter.listRemoteStandbyClusters(entity.getName()), "ocpClusterManager");
        refusedWithoutMc(() -> clusterAdapter.attachCurrentOcpCluster(cluster), "ocpClusterManager");
        // Creating a remote operator needs a different collaborator, mcObClusterOperatorFactory.
        refusedWithoutMc(() -> clusterAdapter.createObOperator(entity.getName(), entity.getObClusterId(), "root"),
                "mcObClusterOperatorFactory");
        // Safe delete returns without throwing in this mode.
        clusterAdapter.safeDeleteObCluster(entity.getName(), entity.getObClusterId());

        List<Cluster> local = new ArrayList<>(List.of(cluster));
        // NONE asks for no remote clusters, so the local list is left as it was; ALL needs
        // ocpClusterManager.
        clusterAdapter.appendRemoteClusters(local, WithRemote.NONE);
        assertThat(local).containsExactly(cluster);
        refusedWithoutMc(() -> clusterAdapter.appendRemoteClusters(local, WithRemote.ALL), "ocpClusterManager");
    }

    /** J31: the surviving standby and the abandoned clusters go into the failover context; it must be a standby. */
    @Test
    void attachesFailoverContext() {
        ObClusterEntity primary = cluster(1, 101);
        List<ObClusterEntity> standbys = List.of(cluster(2, 102), cluster(3, 103));
        Context context = new Context();

        // The standby with id 2 survives, and its obClusterId 102 becomes the standby entry.
        clusterAdapter.attachMcFailoverContext(2L, primary, standbys, context);

        // The other standby, 103, and then the primary, 101, are the abandoned ids, stored as
        // strings in that order.
        assertThat(context.getList(ContextKey.OB_CLUSTER_IDS)).containsExactly("103", "101");
        assertThat(context.get(ContextKey.STANDBY_OB_CLUSTER_ID)).isEqualTo("102");
        // Id 9 matches no standby; either failure type is accepted.
        assertThatThrownBy(() -> clusterAdapter.attachMcFailoverContext(9L, primary, standbys, new Context()))
                .isInstanceOfAny(AssertionError.class, NoSuchElementException.class);
    }

    /** J34, J35, J37: records below 4.0 and service names before 4.2.4 are left alone; no ob info without mc. */
    @Test
    void tenantJobsSkipWhatDoesNotApply() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        ObTenantEntity tenant = newTenant(cluster, uniqueName("t"), TenantMode.MYSQL);

        ObTenantEntity old = new ObTenantEntity();
        old.setObCluster(ObClusterEntity.builder().name(cluster.getName()).obVersion("3.2.4.0").build());
        tenantAdapter.updateUnitInfo(old);
        // No service-name key is built for this tenant, so the result is empty.
        assertThat(tenantAdapter.buildInvalidServiceNameTenantKeyForFailover(tenant, "svc")).isEmpty();

        TenantInfo info = new TenantInfo();
        info.setName(tenant.getName());
        info.setClusterName(cluster.getName());
        info.setObTenantId(tenant.getObTenantId());
        info.setObVersion(OB_VERSION);
        info.setRole(TenantRole.STANDBY);
        // Without multi-cluster mode nothing is attached to the STANDBY tenant, so both fields
        // stay null.
        tenantAdapter.attachProtectionModeInfo(List.of(info));
        tenantAdapter.attachStandbyLogRestoreInfo(List.of(info));
        assertThat(info.getProtectionMode()).isNull();
        assertThat(info.getLogRestoreInfo()).isNull();
    }
}
