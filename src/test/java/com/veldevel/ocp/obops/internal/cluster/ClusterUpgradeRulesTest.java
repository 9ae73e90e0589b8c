/*
 * Unit tests for the upgrade graph source and the upgrade pre-checks, with
 * ClusterUpgradeServiceImpl and ClusterUpgradeCheckServiceImpl built by hand and the operator
 * factory and properties mocked. The check service is wired to the real upgrade service, so its
 * graph lookups take the same path as in the graph test. Each check either throws an error code,
 * checked with assertCode, or passes, and each pre-check test also shows a cluster version that
 * skips the check.
 */
package com.veldevel.ocp.obops.internal.cluster;

import static com.veldevel.ocp.JobTestSupport.assertCode;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObTenantParameter;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/** Upgrade graph source and the pre-checks of a cluster upgrade. */
class ClusterUpgradeRulesTest {

    private final PropertyManager properties = mock(PropertyManager.class);
    private final SystemObOperatorFactory factory = mock(SystemObOperatorFactory.class);
    private final ClusterUpgradeServiceImpl upgrade = new ClusterUpgradeServiceImpl();
    private final ClusterUpgradeCheckServiceImpl check = new ClusterUpgradeCheckServiceImpl();

    @BeforeEach
    void setUp() {
        // No stored graph file and a local path that does not exist, so the graph can only come
        // from the bundled copy.
        ObUpgradeDepService depService = mock(ObUpgradeDepService.class);
        when(depService.getObUpgradeDepFile(any())).thenReturn(Optional.empty());
        when(properties.getObUpgradeDependenciesConfYamlFullPathName()).thenReturn("/no/such/file.yml");
        // These two fields are set directly, while the check service's fields are set by
        // reflection.
        upgrade.obUpgradeDepService = depService;
        upgrade.propertyManager = properties;
        ReflectionTestUtils.setField(check, "clusterUpgradeService", upgrade);
        ReflectionTestUtils.setField(check, "propertyManager", properties);
        ReflectionTestUtils.setField(check, "ocpClusterProperty", mock(OcpClusterProperty.class));
        ReflectionTestUtils.setField(check, "systemObOperatorFactory", factory);
    }

    /**
     * The empty tenant list is mutable so that withStandbyOf can add a standby to it.
     */
    private static ObClusterEntity cluster(long id, String version) {
        ObClusterEntity cluster = new ObClusterEntity();
        cluster.setId(id);
        cluster.setName("c" + id);
        cluster.setObVersion(version);
        cluster.setTenants(new ArrayList<>());
        return cluster;
    }

    /** A cluster at version whose standby tenant's primary lives in a cluster at primaryVersion. */
    private static ObClusterEntity withStandbyOf(String version, String primaryVersion) {
        ObTenantEntity primary = new ObTenantEntity();
        primary.setObCluster(cluster(2, primaryVersion));
        ObTenantEntity standby = new ObTenantEntity();
        standby.setRole(TenantRole.STANDBY);
        standby.setPrimaryTenant(primary);
        ObClusterEntity cluster = cluster(1, version);
        cluster.getTenants().add(standby);
        return cluster;
    }

    /**
     * One tenant's compatible value, in the form listTenantParameters returns it.
     */
    private static ObTenantParameter param(String tenant, String value) {
        return ObTenantParameter.builder().tenantName(tenant).value(value).build();
    }

    @Test
    void bundledGraphIsUsedWithoutStoredOrLocalFile() throws Exception {
        assertThat(upgrade.getObVersionUpgradeGraph(new ObVersion("4.4.0.0"))
                .findShortestUpgradePath("4.0.0.0", "4.2.0.0")).extracting("version")
                .containsExactly("4.0.0.0", "4.1.0.0", "4.2.0.0");
    }

    @Test
    void standbyPrimaryMayNeedAtMostOneBinaryOnTheWay() {
        // 4.0 -> 4.1 needs the 4.1 binary and then the target's: two replacements
        assertCode(() -> check.checkStandbyTenantCrossVersion(withStandbyOf("4.2.0.0", "4.0.0.0"), "4.2.0.0"),
                ErrorCodes.OB_CLUSTER_UPGRADE_STANDBY_CROSS_VERSION);
        assertCode(() -> check.checkStandbyTenantCrossVersion(withStandbyOf("4.2.0.0", "4.2.1.0"), "4.4.0.0"),
                ErrorCodes.OB_CLUSTER_UPGRADE_STANDBY_CROSS_VERSION);
        assertThatCode(() -> check.checkStandbyTenantCrossVersion(withStandbyOf("4.2.0.0", "4.2.0.0"), "4.3.0.0"))
                .doesNotThrowAnyException();
        // primary already at the target, a cluster before 4.2, or the check switched off
        assertThatCode(() -> check.checkStandbyTenantCrossVersion(withStandbyOf("4.2.0.0", "4.4.0.0"), "4.4.0.0"))
                .doesNotThrowAnyException();
        assertThatCode(() -> check.checkStandbyTenantCrossVersion(withStandbyOf("4.1.0.0", "4.0.0.0"), "4.2.0.0"))
                .doesNotThrowAnyException();
        // With the property on, the case rejected first above now passes.
        when(properties.getAllowStandbyTenantCrossVersion()).thenReturn(true);
        assertThatCode(() -> check.checkStandbyTenantCrossVersion(withStandbyOf("4.2.0.0", "4.0.0.0"), "4.2.0.0"))
                .doesNotThrowAnyException();
    }

    @Test
    void compactingTabletsBlockA4xUpgrade() {
        ClusterOperator operator = mock(ClusterOperator.class);
        when(factory.createClusterOperator(1L)).thenReturn(operator);
        when(operator.getCompactionTabletCount()).thenReturn(3);
        assertCode(() -> check.checkTabletNotInCompaction(cluster(1, "4.2.1.0")),
                ErrorCodes.OB_CLUSTER_UPGRADE_HAVE_COMPACTION_TABLET);
        assertThatCode(() -> check.checkTabletNotInCompaction(cluster(1, "3.2.4.0"))).doesNotThrowAnyException();
        when(operator.getCompactionTabletCount()).thenReturn(0);
        assertThatCode(() -> check.checkTabletNotInCompaction(cluster(1, "4.2.1.0"))).doesNotThrowAnyException();
    }

    @Test
    void tenantsMustBeCompatibleWithTheBinary() {
        ObOperator obOperator = mock(ObOperator.class);
        ParameterOperator parameters = mock(ParameterOperator.class);
        when(factory.createObOperator(1L)).thenReturn(obOperator);
        when(obOperator.parameter()).thenReturn(parameters);
        when(parameters.listTenantParameters("compatible")).thenReturn(List.of(param("sys", "4.2.1.0"),
                param("t1", "4.2.0.0")));
        assertCode(() -> check.checkTenantCompatibility(cluster(1, "4.2.1.0")),
                ErrorCodes.OB_CLUSTER_UPGRADE_TENANT_COMPATIBLE_VERSION_MISMATCH);
        assertThatCode(() -> check.checkTenantCompatibility(cluster(1, "3.2.4.0"))).doesNotThrowAnyException();
    }
}
