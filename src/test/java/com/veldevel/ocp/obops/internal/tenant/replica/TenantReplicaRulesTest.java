/*
 * Unit tests, with no application context, of PrimaryZoneRegionChecker, PrimaryZoneUtils and
 * TenantReplicaTypeChecker. The region checker is built from a zone-to-region map and is given a
 * primary zone string and a locality string. It takes both in one call, or one of them through
 * withPrimaryZone or withLocality before the other is checked. Primary zone strings separate zones
 * of one priority with commas and priorities with semicolons, and localities list replicas as
 * type, optional count and zone. The type checker is built for one version string and then checks
 * a single replica type.
 */
package com.veldevel.ocp.obops.internal.tenant.replica;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.veldevel.ocp.core.constant.ob.tenant.ReplicaType;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Primary zone / region rules and replica types allowed by version.
 */
class TenantReplicaRulesTest {

    private final PrimaryZoneRegionChecker checker = new PrimaryZoneRegionChecker(
            Map.of("z1", "hz", "z2", "hz", "z3", "sh"));

    @Test
    void firstPriorityZonesMustShareOneRegion() {
        // The first priority z1,z3 spans hz and sh.
        assertThatThrownBy(() -> checker.checkPrimaryZoneAndLocality("z1,z3;z2", "FULL{1}@z1, FULL{1}@z2, FULL{1}@z3"))
                .isInstanceOfSatisfying(OcpException.class, e -> assertThat(e.getErrorCode())
                        .isEqualTo(ErrorCodes.OB_TENANT_PRIMARY_ZONE_SPAN_REGIONS));
        // The first priority z1,z2 lies wholly in hz; z3, in sh, sits in a lower priority and is
        // allowed.
        assertThatCode(() -> checker.checkPrimaryZoneAndLocality("z1,z2;z3", "FULL{1}@z1, FULL{1}@z2, FULL{1}@z3"))
                .doesNotThrowAnyException();
    }

    @Test
    void primaryRegionNeedsTwoFullReplicas() {
        // The primary region hz holds F@z1 and R@z2, only one full replica; FULL{1}@z3 is in sh
        // and does not count.
        assertThatThrownBy(() -> checker.withPrimaryZone("z1;z2,z3").checkLocality("F@z1, R@z2, FULL{1}@z3"))
                .isInstanceOfSatisfying(OcpException.class, e -> assertThat(e.getErrorCode())
                        .isEqualTo(ErrorCodes.OB_TENANT_PRIMARY_REGION_FULL_REPLICA_NOT_ENOUGH));
        // short and long type names both count
        assertThatCode(() -> checker.withLocality("F@z1, FULL{1}@z2, R@z3").checkPrimaryZone("z1"))
                .doesNotThrowAnyException();
        // a single zone locality has no region rule
        assertThatCode(() -> checker.checkPrimaryZoneAndLocality("z3", "FULL{1}@z3")).doesNotThrowAnyException();
    }

    @Test
    void randomOrEmptyPrimaryZoneTakesAllLocalityZones() {
        // z1 is in hz and z3 in sh; only the exception type is checked here.
        assertThatThrownBy(() -> checker.checkPrimaryZoneAndLocality("RANDOM", "FULL{1}@z1, FULL{1}@z3"))
                .isInstanceOf(OcpException.class);
        assertThat(PrimaryZoneUtils.getFirstPriorityZones("", List.of("z1", "z2"))).containsExactly("z1", "z2");
        // Only the part before the first semicolon counts, kept in written order, and z2 is
        // returned even though the list passed in holds only z1.
        assertThat(PrimaryZoneUtils.getFirstPriorityZones("z2,z1;z3", List.of("z1"))).containsExactly("z2", "z1");
        // z1 appears twice in the input but only once in the result.
        assertThat(PrimaryZoneUtils.getZones("z1,z2;z3;z1")).containsExactlyInAnyOrder("z1", "z2", "z3");
        assertThat(PrimaryZoneUtils.isNormal("random")).isFalse();
    }

    @Test
    void replicaTypesByVersion() {
        assertBanned("3.2.4.0", ReplicaType.COLUMNSTORE);
        assertThatCode(() -> new TenantReplicaTypeChecker("3.2.4.0").check(ReplicaType.LOGONLY))
                .doesNotThrowAnyException();
        assertBanned("4.0.0.0", ReplicaType.LOGONLY);
        assertBanned("4.1.0.0", ReplicaType.READONLY);
        assertThatCode(() -> new TenantReplicaTypeChecker("4.2.0.0").check(ReplicaType.READONLY))
                .doesNotThrowAnyException();
        assertBanned("4.3.2.0", ReplicaType.COLUMNSTORE);
        assertThatCode(() -> new TenantReplicaTypeChecker("4.3.3.0").check(ReplicaType.COLUMNSTORE))
                .doesNotThrowAnyException();
        assertThatCode(() -> new TenantReplicaTypeChecker("4.3.3.0").check(ReplicaType.FULL))
                .doesNotThrowAnyException();
    }

    private static void assertBanned(String version, ReplicaType type) {
        assertThatThrownBy(() -> new TenantReplicaTypeChecker(version).check(type))
                .isInstanceOfSatisfying(OcpException.class, e -> assertThat(e.getErrorCode())
                        .isEqualTo(ErrorCodes.OB_TENANT_REPLICA_TYPE_NOT_VALID));
    }
}
