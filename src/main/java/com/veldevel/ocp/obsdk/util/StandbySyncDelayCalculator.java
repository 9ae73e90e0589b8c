package com.veldevel.ocp.obsdk.util;

import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;

/**
 * Sync delay of a standby tenant: how far its sync SCN lags behind the newest log of its primary.
 * SCNs are nanosecond timestamps; the delay is returned in milliseconds and never negative.
 */
public final class StandbySyncDelayCalculator {

    private static final long NANOS_PER_MILLI = 1_000_000L;

    private StandbySyncDelayCalculator() {
    }

    public static long calculateByObTenantId(Long primaryObTenantId, Long standbyObTenantId,
            TenantOperator primaryOperator, TenantOperator standbyOperator, TenantRole primaryRole) {
        ObTenant standby = standbyOperator.getTenant(standbyObTenantId);
        // A primary that is itself a standby has no log of its own beyond what it synced.
        long primaryScn = primaryRole == TenantRole.STANDBY
                ? scnOrZero(primaryOperator.getTenant(primaryObTenantId).getSyncScn())
                : primaryOperator.getLsLogEndScn(primaryObTenantId, 1L);
        long standbyScn = scnOrZero(standby.getSyncScn());
        return Math.max(0L, (primaryScn - standbyScn) / NANOS_PER_MILLI);
    }

    private static long scnOrZero(Long scn) {
        return scn == null ? 0L : scn;
    }
}
