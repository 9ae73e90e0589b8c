/*
 * Spring service that records status transitions of OceanBase clusters, zones, servers and
 * tenants, and answers status analysis requests for them. Four event listeners copy an event's
 * object id, its from/to status strings, and any exception or observation into a
 * StatusTransitionRecorder, then save it. The analyzeStatus overloads return empty unless the
 * current status is in a per-type target set; otherwise they delegate to analyzeObjectStatus with
 * the object type, id and status name. Exception diagnosis uses a fixed two-item diagnoser list.
 */
package com.veldevel.ocp.obops.internal.diag;

import com.google.common.collect.Sets;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.metadb.repo.operation.OpsObjectType;
import com.veldevel.ocp.core.operation.status.AbstractStatusAnalyzeService;
import com.veldevel.ocp.core.operation.status.ExceptionDiagnoser;
import com.veldevel.ocp.core.operation.status.StatusTransitionService;
import com.veldevel.ocp.core.operation.status.model.StatusAnalysis;
import com.veldevel.ocp.obops.cluster.model.Cluster;
import com.veldevel.ocp.obops.common.model.Server;
import com.veldevel.ocp.obops.common.model.Zone;
import com.veldevel.ocp.obops.tenant.model.Tenant;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ObStatusAnalyzeService extends AbstractStatusAnalyzeService {

    /**
     * Only statuses in these sets are analyzed. For example, a cluster in any status other than
     * UNAVAILABLE gets an empty result.
     */
    private static final Set<ObClusterStatus> TARGET_CLUSTER_STATUS = Sets.newHashSet(
            ObClusterStatus.UNAVAILABLE);
    private static final Set<ObZoneStatus> TARGET_ZONE_STATUS = Sets.newHashSet(
            ObZoneStatus.UNAVAILABLE, ObZoneStatus.SERVICE_STOPPED);
    private static final Set<ObServerStatus> TARGET_SERVER_STATUS = Sets.newHashSet(
            ObServerStatus.UNAVAILABLE, ObServerStatus.SERVICE_STOPPED);
    /**
     * For tenants, MODIFYING is a target status alongside UNAVAILABLE.
     */
    private static final Set<TenantStatus> TARGET_TENANT_STATUS = Sets.newHashSet(
            TenantStatus.UNAVAILABLE, TenantStatus.MODIFYING);

    /**
     * Every call shares the same diagnoser instances, listed with the connect diagnoser first and
     * the execute diagnoser second.
     */
    private static final List<ExceptionDiagnoser> DIAGNOSER_LIST = Arrays.asList(
            new ObConnectDiagnoser(),
            new ObExecuteDiagnoser());

    @Autowired
    public ObStatusAnalyzeService(StatusTransitionService statusTransitionService, I18nService i18nService) {
        super(statusTransitionService, i18nService);
    }

    @Override
    protected List<ExceptionDiagnoser> getDiagnoserList() {
        return DIAGNOSER_LIST;
    }

    @EventListener
    public void handleClusterStatusTransition(ClusterStatusTransitionEvent event) {
        // Statuses are stored as their enum toString form. Exception and observation are optional
        // and attached only when non-null, and save() runs last, after every part is set.
        StatusTransitionRecorder recorder = new StatusTransitionRecorder(this)
                .object(OpsObjectType.OB_CLUSTER, event.getClusterId())
                .status(event.getFromStatus().toString(), event.getToStatus().toString());
        if (event.getException() != null) {
            recorder.exception(event.getException());
        }
        if (event.getObservation() != null) {
            recorder.observation(event.getObservation());
        }
        recorder.save();
    }

    @EventListener
    public void handleZoneStatusTransition(ZoneStatusTransitionEvent event) {
        // Follows the cluster handler step for step, keyed by OB_ZONE and the zone id.
        StatusTransitionRecorder recorder = new StatusTransitionRecorder(this)
                .object(OpsObjectType.OB_ZONE, event.getZoneId())
                .status(event.getFromStatus().toString(), event.getToStatus().toString());
        if (event.getException() != null) {
            recorder.exception(event.getException());
        }
        if (event.getObservation() != null) {
            recorder.observation(event.getObservation());
        }
        recorder.save();
    }

    @EventListener
    public void handleServerStatusTransition(ServerStatusTransitionEvent event) {
        // Follows the cluster handler step for step, keyed by OB_SERVER and the server id.
        StatusTransitionRecorder recorder = new StatusTransitionRecorder(this)
                .object(OpsObjectType.OB_SERVER, event.getServerId())
                .status(event.getFromStatus().toString(), event.getToStatus().toString());
        if (event.getException() != null) {
            recorder.exception(event.getException());
        }
        if (event.getObservation() != null) {
            recorder.observation(event.getObservation());
        }
        recorder.save();
    }

    @EventListener
    public void handleTenantStatusTransition(TenantStatusTransitionEvent event) {
        // Follows the cluster handler step for step, keyed by OB_TENANT and the tenant id.
        StatusTransitionRecorder recorder = new StatusTransitionRecorder(this)
                .object(OpsObjectType.OB_TENANT, event.getTenantId())
                .status(event.getFromStatus().toString(), event.getToStatus().toString());
        if (event.getException() != null) {
            recorder.exception(event.getException());
        }
        if (event.getObservation() != null) {
            recorder.observation(event.getObservation());
        }
        recorder.save();
    }

    public Optional<StatusAnalysis> analyzeStatus(Cluster cluster) {
        // Goes through the id-and-status overload, so the target-status check still applies.
        return analyzeStatus(cluster.getId(), cluster.getStatus());
    }

    public Optional<StatusAnalysis> analyzeStatus(Long clusterId, ObClusterStatus status) {
        // A status outside TARGET_CLUSTER_STATUS, including null, returns empty before any
        // analysis.
        if (!TARGET_CLUSTER_STATUS.contains(status)) {
            return Optional.empty();
        }
        return analyzeObjectStatus(OpsObjectType.OB_CLUSTER, clusterId, status.toString());
    }

    public Optional<StatusAnalysis> analyzeStatus(Zone zone) {
        // A zone counts only when it is UNAVAILABLE or SERVICE_STOPPED.
        if (!TARGET_ZONE_STATUS.contains(zone.getStatus())) {
            return Optional.empty();
        }
        return analyzeObjectStatus(OpsObjectType.OB_ZONE, zone.getId(), zone.getStatus().toString());
    }

    public Optional<StatusAnalysis> analyzeStatus(Server server) {
        // A server counts only when it is UNAVAILABLE or SERVICE_STOPPED.
        if (!TARGET_SERVER_STATUS.contains(server.getStatus())) {
            return Optional.empty();
        }
        return analyzeObjectStatus(OpsObjectType.OB_SERVER, server.getId(), server.getStatus().toString());
    }

    public Optional<StatusAnalysis> analyzeStatus(Tenant tenant) {
        // The target check happens here, before delegating to the id-and-status overload.
        if (!TARGET_TENANT_STATUS.contains(tenant.getStatus())) {
            return Optional.empty();
        }
        return analyzeStatus(tenant.getId(), tenant.getStatus());
    }

    /**
     * This overload has no target check, so any tenant status passed in directly is analyzed;
     * status must be non-null for toString.
     */
    public Optional<StatusAnalysis> analyzeStatus(Long tenantId, TenantStatus status) {
        return analyzeObjectStatus(OpsObjectType.OB_TENANT, tenantId, status.toString());
    }
}
