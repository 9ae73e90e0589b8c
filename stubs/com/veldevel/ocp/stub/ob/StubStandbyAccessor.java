// Stand-in for the managed ob cluster: primary/standby operations of one tenant of an in-memory
// cluster: access points and log streams, the log restore source (a primary over the network, or a
// log archive location), log transport, switchover and failover, recovery until, synchronous
// standby destination and protection mode.
package com.veldevel.ocp.stub.ob;

import com.veldevel.ocp.obsdk.accessor.StandbyAccessor;
import com.veldevel.ocp.obsdk.accessor.standby.model.ChangeLogRestoreSourceInput;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObAccessPoint;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObLogRestoreSource;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObLogRestoreType;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObLogStream;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantProtectionMode;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantSwitchoverStatus;

import java.util.List;
import java.util.stream.Collectors;

public class StubStandbyAccessor extends StubTenantAccess implements StandbyAccessor {

    StubStandbyAccessor(StubObCluster c, String tenantName) {
        super(c, tenantName);
    }

    @Override
    public List<ObAccessPoint> getTenantAccessPoint() {
        return read(t -> t.unitServers().stream().filter(StubObCluster.Server::serving)
                .map(s -> new ObAccessPoint(s.ip, s.sqlPort)).collect(Collectors.toList()));
    }

    @Override
    public List<ObLogStream> getTenantLogStream() {
        return read(t -> t.logStreams.entrySet().stream().map(e -> new ObLogStream(e.getKey(), "NORMAL", e.getValue()))
                .collect(Collectors.toList()));
    }

    @Override
    public List<ObLogStream> getTenantLogStreamHistory() {
        return read(t -> t.logStreamHistory.entrySet().stream().map(e -> new ObLogStream(e.getKey(),
                t.logStreams.containsKey(e.getKey()) ? "NORMAL" : "DELETED", e.getValue())).collect(Collectors.toList()));
    }

    @Override
    public void changeLogRestoreSource(ChangeLogRestoreSourceInput input) {
        write(t -> setSource(t, input));
    }

    /** Points the tenant's log sync at the primary (network) or at a log archive location. */
    static void setSource(StubObTenant t, ChangeLogRestoreSourceInput in) {
        t.freeze();
        Long delay = in.getRecoveryDelaySeconds() != null ? in.getRecoveryDelaySeconds() * 1_000_000L
                : t.source == null ? 0L : t.source.getRecoveryDelay();
        if (in.getLogTransportMode() == LogTransportMode.LOG_BACKUP) {
            t.source = ObLogRestoreSource.builder().tenantId(t.id).type(ObLogRestoreType.LOCATION)
                    .value(in.getLogBackupUrl()).recoveryDelay(delay).build();
            t.srcClusterId = null;
        } else {
            StubObTenant primary = t.cluster.registry.findTenant(in.getAccessPointList(), in.getPrimaryTenant());
            Long tenantId = primary == null ? null : primary.id;
            Long clusterId = primary == null ? null : primary.cluster.obClusterId;
            t.source = ObLogRestoreSource.builder().tenantId(t.id).type(ObLogRestoreType.SERVICE)
                    .value(serviceValue(in.getAccessPointList(), in.getPrimaryUsername(), in.getPrimaryTenant(),
                            tenantId, clusterId)).recoveryDelay(delay)
                    .serviceValue(ObLogRestoreSource.ServiceValue.builder().accessPoint(in.getAccessPointList())
                            .username(in.getPrimaryUsername()).tenantName(in.getPrimaryTenant()).tenantId(tenantId)
                            .clusterId(clusterId).build()).build();
            t.srcClusterId = primary == null ? null : primary.cluster.id;
        }
        t.srcPassword = in.getPrimaryPassword();
        t.srcTrusted = false;
    }

    static String serviceValue(List<ObAccessPoint> points, String user, String tenantName, Long tenantId,
            Long clusterId) {
        return "ip_list=" + points.stream().map(p -> p.getSvrIp() + ":" + p.getSqlPort()).collect(Collectors.joining(";"))
                + ",user=" + user + "@" + tenantName + ",tenant_id=" + tenantId + ",cluster_id=" + clusterId;
    }

    @Override
    public void suspendLogTransport() {
        write(t -> {
            standbyOnly(t);
            t.freeze();
            t.suspended = true;
        });
    }

    @Override
    public void startLogTransport() {
        write(t -> {
            standbyOnly(t);
            t.freeze();
            t.suspended = false;
        });
    }

    @Override
    public void verifySwitchoverToStandby() {
        read(t -> {
            if (t.role != TenantRole.PRIMARY || t.switchover != TenantSwitchoverStatus.NORMAL) {
                throw StubObCluster.error(4179, "tenant '%s' is %s (%s): switchover to standby not allowed", t.name,
                        t.role, t.switchover);
            }
            if (!t.alive) {
                throw StubObCluster.error(4179, "tenant '%s' has log streams without leader", t.name);
            }
            return null;
        });
    }

    @Override
    public void switchoverToStandby() {
        verifySwitchoverToStandby();
        write(t -> {
            t.freeze();
            t.role = TenantRole.STANDBY;
            t.suspended = false;
        });
    }

    /** The old primary must be a standby already, and this tenant must have replayed all of its log. */
    @Override
    public void verifySwitchoverToPrimary() {
        read(t -> {
            standbyOnly(t);
            StubObTenant src = t.src();
            if (src == null || !t.syncing()) {
                throw StubObCluster.error(4179, "tenant '%s' does not sync from its source (%s)", t.name, t.syncStatus());
            }
            if (src.role == TenantRole.PRIMARY) {
                throw StubObCluster.error(4179, "source tenant '%s' is still primary: switch it over to standby first",
                        src.name);
            }
            if (t.scn() < src.scn()) {
                throw StubObCluster.error(4179, "tenant '%s' has not replayed all log of '%s'", t.name, src.name);
            }
            return null;
        });
    }

    @Override
    public void switchoverToPrimary() {
        verifySwitchoverToPrimary();
        write(StubStandbyAccessor::becomePrimary);
    }

    @Override
    public void verifyFailoverToPrimary() {
        read(t -> {
            standbyOnly(t);
            return null;
        });
    }

    @Override
    public void failoverToPrimary() {
        write(t -> {
            standbyOnly(t);
            becomePrimary(t);
            t.untilScn = StubObCluster.UNLIMITED_SCN;
        });
    }

    private static void becomePrimary(StubObTenant t) {
        t.keepReplicatedUsers();
        t.freeze();
        t.role = TenantRole.PRIMARY;
        t.switchover = TenantSwitchoverStatus.NORMAL;
        t.suspended = false;
    }

    @Override
    public void clearLogRestoreSource() {
        write(t -> {
            t.keepReplicatedUsers();
            t.freeze();
            t.source = null;
            t.srcClusterId = null;
            t.srcPassword = null;
        });
    }

    @Override
    public void recoverStandbyUntilUnlimited() {
        write(t -> {
            standbyOnly(t);
            t.freeze();
            t.untilScn = StubObCluster.UNLIMITED_SCN;
        });
    }

    /** The standby must be reachable and accept the login given. */
    @Override
    public void setSyncStandbyDest(ChangeLogRestoreSourceInput standby) {
        write(t -> {
            StubObTenant s = c.registry.findTenant(standby.getAccessPointList(), standby.getPrimaryTenant());
            if (s == null) {
                throw StubObCluster.error(4012, "can not reach standby tenant '%s' at %s", standby.getPrimaryTenant(),
                        standby.getAccessPointList());
            }
            if (!s.checkPassword(standby.getPrimaryUsername(), standby.getPrimaryPassword())) {
                throw StubObCluster.error(1045, "Access denied for user '%s@%s'", standby.getPrimaryUsername(), s.name);
            }
            t.syncDest = standby;
            t.syncDestClusterId = s.cluster.id;
        });
    }

    @Override
    public void resetSyncStandbyDest() {
        write(t -> t.syncDest = null);
    }

    /** The strong modes need a synchronous standby destination. */
    @Override
    public void setProtectionMode(TenantProtectionMode mode) {
        write(t -> {
            if (t.role != TenantRole.PRIMARY) {
                throw StubObCluster.error(4179, "tenant '%s' is %s: protection mode is set on the primary", t.name,
                        t.role);
            }
            if ((mode.isInStrongSync() || mode == TenantProtectionMode.PRE_MAXIMUM_PROTECTION) && t.syncDest == null) {
                throw StubObCluster.error(4179, "tenant '%s' has no sync standby destination for %s", t.name,
                        mode.getValue());
            }
            t.protectionMode = mode;
        });
    }

    private static void standbyOnly(StubObTenant t) {
        if (t.role != TenantRole.STANDBY) {
            throw StubObCluster.error(4179, "tenant '%s' is %s, not a standby", t.name, t.role);
        }
    }
}
