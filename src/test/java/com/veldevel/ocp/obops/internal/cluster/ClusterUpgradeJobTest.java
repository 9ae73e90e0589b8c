/*
 * Exercises upgrade pre-checks, upgrade steps and the keeping of upgrade files on a live test
 * cluster. The first test runs each check and step once in a passing state, then breaks the
 * cluster one step at a time (triggering compaction, killing an observer, clearing the root server
 * flags) and checks each failure. The second uploads or stores server packages that hold upgrade
 * graph and dependency files, then reads them back by full version through the dependency
 * services.
 */
package com.veldevel.ocp.obops.internal.cluster;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.veldevel.ocp.JobTestSupport;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.obops.cluster.ClusterUpgradeCheckService;
import com.veldevel.ocp.obops.cluster.ObDepCompatService;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;

import java.io.IOException;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ClusterUpgradeJobTest extends JobTestSupport {

    /**
     * Directory inside a package where the graph and dependency yml files sit.
     */
    private static final String ETC = "./home/admin/oceanbase/etc/";

    @Autowired
    private ClusterUpgradeServiceImpl clusterUpgradeService;
    @Autowired
    private ClusterUpgradeCheckService clusterUpgradeCheckService;
    @Autowired
    private ObUpgradeDepService obUpgradeDepService;
    @Autowired
    private ObDepCompatService obDepCompatService;

    /** J28 pre-checks, J30 upgrade steps (virtual schema, root inspection, file cleaning), J29 bundled graph. */
    @Test
    void checksAndRunsUpgradeSteps() throws IOException {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 2);
        ObServerEntity root = cluster.getServers().get(0);
        ClusterOperator operator = obOperatorFactory.createClusterOperator(cluster.getId());

        clusterUpgradeCheckService.checkStandbyTenantCrossVersion(cluster, "4.3.0.0");
        clusterUpgradeCheckService.checkTenantCompatibility(cluster);
        clusterUpgradeCheckService.checkTabletNotInCompaction(cluster);
        assertThat(clusterUpgradeCheckService.isAdaptiveCompactionEnabled(cluster)).isTrue();
        // The path includes both ends, so three versions mean one version in between.
        assertThat(clusterUpgradeService.getObVersionUpgradeGraph(new ObVersion("4.4.0.0"))
                .findShortestUpgradePath("4.2.0.0", "4.4.0.0")).hasSize(3);

        clusterUpgradeService.upgradeVirtualSchema(cluster.getId());
        // Exactly one root service event records the virtual schema upgrade.
        assertThat(operator.listRootServiceEventsLike("%upgrade_virtual_schema%", null, null)).hasSize(1);
        clusterUpgradeService.rootInspect(cluster.getId(), 2, 1);
        // The rpms path exists on the root server host before cleaning and is gone after it.
        assertThat(hostOperationService.getRealPath(root.getHostId(), "rpms")).isNotEmpty();
        clusterUpgradeService.cleanUpgradeFiles(cluster.getId());
        assertThat(hostOperationService.getRealPath(root.getHostId(), "rpms")).isEmpty();

        operator.triggerCompaction();
        // Once compaction runs, the tablet check that passed above fails with this code.
        assertCode(() -> clusterUpgradeCheckService.checkTabletNotInCompaction(cluster),
                ErrorCodes.OB_CLUSTER_UPGRADE_HAVE_COMPACTION_TABLET);
        killObserver(cluster.getServers().get(1));
        // With the second observer down, the same root inspection now fails.
        assertThatThrownBy(() -> clusterUpgradeService.rootInspect(cluster.getId(), 2, 1))
                .isInstanceOf(UnexpectedException.class).hasMessageContaining("root inspection failed");
        // No server is flagged as root server in metadata, so cleaning finds no host to work on.
        cluster.getServers().forEach(s -> s.setWithRootserver(false));
        clusterDaoManager.saveAll(cluster.getServers());
        assertCode(() -> clusterUpgradeService.cleanUpgradeFiles(cluster.getId()), ErrorCodes.OB_CLUSTER_ROOT_SERVER_NOT_FOUND);
    }

    /**
     * J31 and J32: an uploaded server package leaves its upgrade graph (any version) and its dependency
     * file (from 4.3.5.1 on) in the object storage, found by full version. Without a stored file, the one in the
     * stored package of that build is taken, though another build of the version was stored first.
     */
    @Test
    void keepsFilesOfUploadedPackages() throws IOException {
        // A nanoTime suffix gives each run fresh full versions, so packages stored by earlier runs
        // do not match.
        String oldVersion = "4.2.7.7-" + System.nanoTime();
        String newVersion = "4.3.5.1-" + System.nanoTime();
        String graph = "- version: 4.2.1.0\n  can_be_upgraded_to:\n    - 4.2.7.7\n- version: 4.2.7.7\n";
        String deps = "version: 4.3.5.1\njava:\n  jar: ob-java-1.0.0-1.el7.x86_64.rpm\n";

        // The old package carries both files, the new one only the dependency file.
        uploadObPackage(oldVersion, Map.of(ETC + "oceanbase_upgrade_dep.yml", graph, ETC + "deps_compat.yml", deps));
        uploadObPackage(newVersion, Map.of(ETC + "deps_compat.yml", deps));

        assertThat(obUpgradeDepService.findObUpgradeDepFileMeta(oldVersion)).isPresent();
        assertThat(clusterUpgradeService.getObVersionUpgradeGraph(new ObVersion(oldVersion))
                .findShortestUpgradePath("4.2.1.0", "4.2.7.7")).hasSize(2);
        assertThat(obDepCompatService.getObDepCompatFile(new ObVersion(oldVersion))).isEmpty();
        assertThat(obDepCompatService.getObDepCompatFile(new ObVersion(newVersion)))
                .hasValueSatisfying(f -> assertThat(f).hasContent(deps));
        // The new package held no graph, so no graph metadata exists for it.
        assertThat(obUpgradeDepService.findObUpgradeDepFileMeta(newVersion)).isEmpty();

        long build = System.nanoTime();
        storeObPackage("4.3.5.2-" + build, Map.of(ETC + "deps_compat.yml", "version: 4.3.5.2\nbuild: older\n"));
        storeObPackage("4.3.5.2-" + (build + 1), Map.of(ETC + "deps_compat.yml", deps));
        assertThat(obDepCompatService.getObDepCompatFile(new ObVersion("4.3.5.2-" + (build + 1))))
                .hasValueSatisfying(f -> assertThat(f).hasContent(deps));
    }
}
