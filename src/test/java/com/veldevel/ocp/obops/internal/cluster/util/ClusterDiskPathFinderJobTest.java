/*
 * Job test of ClusterDiskPathFinder, which finds data and log disk paths from the cluster's
 * data_dir parameter and the first server's host. The test covers three cases: the default store
 * directory, a data_dir absent from the host, and directories prepared in the default layout. Each
 * case is run by changing data_dir live.
 */
package com.veldevel.ocp.obops.internal.cluster.util;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.JobTestSupport;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.executor.model.ob.ObPath;
import com.veldevel.ocp.obops.cluster.ClusterHostOperationService;
import com.veldevel.ocp.obops.cluster.model.DiskPathStyle;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;

import org.apache.commons.lang3.tuple.Triple;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ClusterDiskPathFinderJobTest extends JobTestSupport {

    @Autowired
    private ClusterHostOperationService clusterHostOperationService;

    /** J41: data and log disks are found from data_dir on the first server's host, in either directory layout. */
    @Test
    void findsClusterDiskPaths() throws Exception {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        String name = cluster.getName();
        String store = OB_HOME + "/store";
        // In the default setup, data and log both resolve to OB_HOME/store in the OBD style.
        assertThat(ClusterDiskPathFinder.findClusterDiskPath(cluster)).isEqualTo(Triple.of(store, store, DiskPathStyle.OBD));

        ParameterOperator parameters = obOperatorFactory.createParameterOperator(cluster.getId());
        // A data_dir that does not exist on the host is returned as both paths, still in the OBD
        // style.
        parameters.setClusterParameter("data_dir", "/data/none");
        assertThat(ClusterDiskPathFinder.findClusterDiskPath(cluster))
                .isEqualTo(Triple.of("/data/none", "/data/none", DiskPathStyle.OBD));

        String dataDir = "/data/1/" + name;
        // Preparing data /data/1/name and log /data/log1/name on the host creates the default
        // layout that the next lookup inspects.
        clusterHostOperationService.obInstallPrepareDirectories(cluster.getServers().get(0).getHostId(), name, OB_VERSION,
                ObPath.builder().installPath(OB_HOME).runPath(OB_HOME).dataPath(dataDir).logPath("/data/log1/" + name)
                        .build(), RUN_USER);
        parameters.setClusterParameter("data_dir", dataDir);
        // In this layout the cluster-name suffix is removed, so data resolves to /data/1 and log
        // to /data/log1, with DEFAULT style.
        assertThat(ClusterDiskPathFinder.findClusterDiskPath(cluster))
                .isEqualTo(Triple.of("/data/1", "/data/log1", DiskPathStyle.DEFAULT));
    }
}
