/*
 * Rejects replica types that a given cluster version does not allow, using a fixed table of
 * version ranges, each paired with forbidden types. The rules matching the version are picked once
 * in the constructor and then scanned on each call to check.
 */
package com.veldevel.ocp.obops.internal.tenant.replica;

import com.veldevel.ocp.core.constant.ob.tenant.ReplicaType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.version.ob.ObVersion;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;

public class TenantReplicaTypeChecker {

    private static final ReplicaTypeLimitRule[] RULES = {
            new ReplicaTypeLimitRule("4.0.0.0", null,
                    Collections.singleton(ReplicaType.LOGONLY)),
            new ReplicaTypeLimitRule("4.0.0.0", "4.2.0.0",
                    Collections.singleton(ReplicaType.READONLY)),
            new ReplicaTypeLimitRule(null, "4.3.3.0", Collections.singleton(ReplicaType.COLUMNSTORE))
    };

    private final String obVersion;
    private final List<ReplicaTypeLimitRule> rules;

    public TenantReplicaTypeChecker(String obVersion) {
        this.obVersion = obVersion;
        // Matching rules are chosen once, so later checks only scan this short list.
        this.rules = findRules(new ObVersion(obVersion));
    }

    private List<ReplicaTypeLimitRule> findRules(ObVersion version) {
        return Arrays.stream(RULES).filter(rule -> rule.matches(version)).collect(Collectors.toList());
    }

    public void check(ReplicaType replicaType) {
        for (ReplicaTypeLimitRule rule : rules) {
            // A type found in any matching rule's set fails with OB_TENANT_REPLICA_TYPE_NOT_VALID,
            // reporting the version string and the type.
            ExceptionUtils.require(
                    !rule.limitedReplicaTypes.contains(replicaType),
                    ErrorCodes.OB_TENANT_REPLICA_TYPE_NOT_VALID,
                    obVersion, replicaType);
        }
    }

    @Data
    @AllArgsConstructor
    private static final class ReplicaTypeLimitRule {

        private final String minVersion;
        private final String maxVersion;
        private final Set<ReplicaType> limitedReplicaTypes;

        // minVersion is inclusive, maxVersion is exclusive; null means unbounded
        boolean matches(ObVersion version) {
            return (this.minVersion == null || version.compareTo(new ObVersion(this.minVersion)) >= 0)
                    && (this.maxVersion == null || version.compareTo(new ObVersion(this.maxVersion)) < 0);
        }

    }

}
