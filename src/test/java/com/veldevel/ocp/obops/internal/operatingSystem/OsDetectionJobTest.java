/*
 * Checks that OperatingSystemDetectionServiceImpl, given a package type, a cluster and a zone,
 * returns the OS build of the deployed package. It returns null for a zone it cannot use and
 * throws when no strategy matches the type.
 */
package com.veldevel.ocp.obops.internal.operatingSystem;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.veldevel.ocp.JobTestSupport;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.obops.operatingSystem.model.PackageOsDetectionContext;
import com.veldevel.ocp.obops.operatingSystem.model.PackageOsDetectionTypeEnum;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class OsDetectionJobTest extends JobTestSupport {

    @Autowired
    private OperatingSystemDetectionServiceImpl detectionService;

    /** O1: the OS build of the package installed under the cluster's path, read through a zone's live agent. */
    @Test
    void detectsTheOsBuildOfTheDeployedPackage() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);

        // zone1 is in the new cluster, so detection runs and yields the expected OS value.
        assertThat(detectionService.detectOsVersion(context(PackageOsDetectionTypeEnum.OB, cluster.getId(), "zone1")))
                .isEqualTo(OS);
        // A zone name that is not in the cluster gives null rather than an exception.
        assertThat(detectionService.detectOsVersion(context(PackageOsDetectionTypeEnum.OB, cluster.getId(), "zone9")))
                .isNull();
        // A null type finds no detection strategy, and the failure message names the type.
        assertThatThrownBy(() -> detectionService.detectOsVersion(context(null, cluster.getId(), "zone1")))
                .isInstanceOf(UnsupportedOperationException.class).hasMessage("No strategy found for type: null");
    }

    /**
     * Builds a context with only the type, cluster id and zone name set.
     */
    private static PackageOsDetectionContext context(PackageOsDetectionTypeEnum type, Long clusterId, String zone) {
        return PackageOsDetectionContext.builder().typeEnum(type).clusterId(clusterId).zoneName(zone).build();
    }
}
