package com.veldevel.ocp.obsdk.accessor;

import com.veldevel.ocp.obsdk.operator.tenant.model.TenantProtectionMode;
import com.veldevel.ocp.obsdk.accessor.standby.model.ChangeLogRestoreSourceInput;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObAccessPoint;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObLogStream;

import java.util.List;

/**
 * Primary/standby operations of the tenant. The verify methods throw when the operation would fail.
 */
public interface StandbyAccessor {

    /** The servers a standby can fetch this tenant's log from. */
    List<ObAccessPoint> getTenantAccessPoint();

    List<ObLogStream> getTenantLogStream();

    /** Log streams the tenant ever had, including deleted ones. */
    List<ObLogStream> getTenantLogStreamHistory();

    void changeLogRestoreSource(ChangeLogRestoreSourceInput input);

    void suspendLogTransport();

    void startLogTransport();

    void verifySwitchoverToStandby();

    void verifySwitchoverToPrimary();

    void switchoverToPrimary();

    void verifyFailoverToPrimary();

    void failoverToPrimary();

    void switchoverToStandby();

    /** Removes the tenant's log restore source (it no longer replays log from anywhere). */
    void clearLogRestoreSource();

    /** Lets the standby replay log with no end point. */
    void recoverStandbyUntilUnlimited();

    /**
     * Sets the standby this tenant ships its log to synchronously while primary: the standby's
     * name, access points and a login of it (primaryTenant/primaryUsername/primaryPassword carry them).
     */
    void setSyncStandbyDest(ChangeLogRestoreSourceInput standby);

    /** Clears the synchronous standby destination; nothing happens when none is set. */
    void resetSyncStandbyDest();

    void setProtectionMode(TenantProtectionMode mode);
}
