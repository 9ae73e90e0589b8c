/*
 * Collects facts about one database cluster through operators built for it: its unit list, its
 * config URL parameter, redo transport settings, standby sync status and whether it is standalone.
 * Each public method except isStandalone is cached under its own namespace, keyed by the cluster
 * id or by name plus obClusterId. The transport and sync lookups get their operator from
 * getOcpMonitorObOperator, and sync status is then corrected by fixConsistentInfo and
 * isSynchronized. The transport, sync, standby and standalone lookups log failures and return
 * UNKNOWN values, an empty list or false instead of throwing, while getObUnits and getConfigUrl
 * let exceptions propagate.
 */
package com.veldevel.ocp.obops.internal.cluster.holder;

import com.veldevel.ocp.common.time.OffsetDateTimeConverter;
import com.veldevel.ocp.core.cache.annotation.OcpCache;
import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.cluster.ObSyncStatus;
import com.veldevel.ocp.obops.cluster.McObClusterAdapter;
import com.veldevel.ocp.obops.cluster.model.Cluster;
import com.veldevel.ocp.obsdk.enums.ProtectionLevel;
import com.veldevel.ocp.obsdk.enums.ProtectionMode;
import com.veldevel.ocp.obsdk.enums.RedoTransportMode;
import com.veldevel.ocp.obsdk.enums.RedoTransportStatus;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.obsdk.operator.ResourceOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObCluster;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObParameter;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObStandbyStatus;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObTenantMinTableScn;
import com.veldevel.ocp.obsdk.operator.resource.model.ListUnitInput;
import com.veldevel.ocp.obsdk.operator.resource.model.ObUnit;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ClusterInfoCacheHolder {

    /**
     * Name of the cluster parameter that getConfigUrl reads.
     */
    private static final String CONFIG_URL_PARAM_NAME = "obconfig_url";

    /**
     * Uses the host's default zone, so consistentTime values carry that zone's offset.
     */
    private final OffsetDateTimeConverter offsetDateTimeConverter = new OffsetDateTimeConverter(
            ZoneId.systemDefault());

    @Autowired
    private SystemObOperatorFactory systemObOperatorFactory;

    @Autowired
    private OcpClusterProperty ocpClusterProperty;

    @Autowired
    private McObClusterAdapter mcObClusterAdapter;

    /**
     * Cached per clusterId; the listing input is built with no fields set and is passed to the
     * operator as is.
     */
    @OcpCache(namespace = "cluster.unit", identifier = "#clusterId")
    public List<ObUnit> getObUnits(Long clusterId) {
        ResourceOperator resourceOperator = systemObOperatorFactory.createResourceOperator(clusterId);
        return resourceOperator.listUnit(ListUnitInput.builder().build());
    }

    @OcpCache(namespace = "cluster.config.url", identifier = "#clusterId")
    public String getConfigUrl(Long clusterId) {
        ParameterOperator parameterOperator = systemObOperatorFactory.createParameterOperator(clusterId);
        List<ObParameter> obParameters = parameterOperator.getClusterParameter(CONFIG_URL_PARAM_NAME);
        // A missing parameter yields null, not an exception; when several rows come back, only the
        // first row's value is returned.
        if (CollectionUtils.isEmpty(obParameters)) {
            log.warn("parameter {} not found, clusterId:{}", CONFIG_URL_PARAM_NAME, clusterId);
            return null;
        }
        return obParameters.get(0).getValue();
    }

    /**
     * The SpEL key joins name and obClusterId, so a cluster named "c1" with obClusterId 5 is
     * cached as "c1:5".
     */
    @OcpCache(namespace = "cluster.transport.info", identifier = "#cluster.name+':'+#cluster.obClusterId")
    public ClusterTransportInfo getClusterTransportInfo(Cluster cluster) {
        ClusterTransportInfo transportInfo = new ClusterTransportInfo();
        try {
            ClusterOperator clusterOperator = getOcpMonitorObOperator(cluster).cluster();
            ObCluster obCluster = clusterOperator.getCluster();
            transportInfo.setProtectionMode(ProtectionMode.fromValue(obCluster.getProtectionMode()));
            // Only the first space-separated token is parsed, so an options string "A B" yields
            // mode "A"; a null options string throws and falls into the catch below.
            String redoTransportOptionStr = obCluster
                    .getRedoTransportOptions().split(" ")[0];
            RedoTransportMode mode = RedoTransportMode.fromValue(redoTransportOptionStr);
            transportInfo.setRedoTransportMode(mode);
            ProtectionLevel protectionLevel = ProtectionLevel
                    .fromValue(obCluster.getProtectionLevel());
            // The transport status is derived from the protection level and the mode together, not
            // read directly.
            transportInfo.setRedoTransportStatus(RedoTransportStatus.redoTransportStatus(protectionLevel, mode));
        } catch (Exception ex) {
            transportInfo.setProtectionMode(ProtectionMode.UNKNOWN);
            transportInfo.setRedoTransportMode(RedoTransportMode.UNKNOWN);
            transportInfo.setRedoTransportStatus(RedoTransportStatus.UNKNOWN);
            log.warn("attach ob cluster info failed, clusterName={}, obClusterId={}, reason={}",
                    cluster.getName(), cluster.getObClusterId(), ExceptionUtils.getRootCauseMessage(ex));
        }
        return transportInfo;
    }

    @OcpCache(namespace = "cluster.sync.status", identifier = "#cluster.name+':'+#cluster.obClusterId")
    public ClusterSyncStatus getClusterSyncStatus(Cluster cluster) {
        ClusterSyncStatus syncInfo = new ClusterSyncStatus();
        try {
            ClusterOperator operator = getOcpMonitorObOperator(cluster).cluster();
            ObCluster obCluster = operator.getCluster();
            // Delay time is copied first because fixConsistentInfo may later overwrite it along
            // with status and consistent time.
            syncInfo.setDelayTime(obCluster.getDelayTime());
            ObSyncStatus syncStatus = ObSyncStatus.fromValue(obCluster.getClusterStatus());
            syncInfo.setSyncStatus(syncStatus);
            fixConsistentInfo(operator, obCluster, syncInfo);
        } catch (Exception e) {
            // Only the status is reset here; delayTime and consistentTime keep whatever was set
            // before the failure.
            syncInfo.setSyncStatus(ObSyncStatus.UNKNOWN);
            log.error("Get the standby sync status failed, reason={}", ExceptionUtils.getRootCauseMessage(e));
        }

        return syncInfo;
    }

    @OcpCache(namespace = "cluster.standby.sync.status", identifier = "#cluster.name+':'+#cluster.obClusterId")
    public List<ObStandbyStatus> getObStandbyStatus(Cluster cluster) {
        try {
            ClusterOperator clusterOperator = getOcpMonitorObOperator(cluster).cluster();
            return clusterOperator.listObStandbyStatus();
        } catch (Exception ex) {
            // On failure an empty list is returned below rather than null.
            log.error("Get ob standby sync status failed, reason={}", ExceptionUtils.getRootCauseMessage(ex));
        }
        return new ArrayList<>();
    }

    /**
     * Not cached, and it always uses the system factory with the internal id, even in
     * multi-cluster mode; a failure reports false.
     */
    public Boolean isStandalone(Cluster cluster) {
        try {
            ClusterOperator clusterOperator = systemObOperatorFactory.createClusterOperator(cluster.getId());
            return clusterOperator.isStandalone();
        } catch (Exception ex) {
            log.warn("Failed to get cluster {} is standalone", cluster.getName(), ex);
        }
        return false;
    }

    /*
     * For a non-primary cluster whose current SCN lies before its creation time,
     * correct the consistent time and sync status using the tenants' table SCNs.
     */
    private void fixConsistentInfo(ClusterOperator operator, ObCluster obCluster, ClusterSyncStatus syncStatus) {
        // Primary clusters return early, leaving consistentTime null.
        if (ObClusterType.PRIMARY.name().equals(obCluster.getType())) {
            return;
        }
        // The SCN divided by 1000 is treated as epoch milliseconds, so an SCN of 5,000,000 becomes
        // 5,000 ms.
        Timestamp current = new Timestamp(obCluster.getCurrentScn() / 1000);
        syncStatus.setConsistentTime(offsetDateTimeConverter.fromTimestamp(current));
        // A current time before creation means the SCN cannot be trusted: if any tenant reports
        // progress, the delay becomes 0 and the consistent time now; otherwise the cluster is
        // marked SYNCHRONIZING with no consistent time.
        if (current.before(obCluster.getCreated())) {
            if (isSynchronized(operator)) {
                syncStatus.setDelayTime(0D);
                syncStatus.setConsistentTime(OffsetDateTime.now());
            } else {
                syncStatus.setSyncStatus(ObSyncStatus.SYNCHRONIZING);
                syncStatus.setConsistentTime(null);
            }
        }
    }

    private ObOperator getOcpMonitorObOperator(Cluster cluster) {
        // In multi-cluster mode the operator is built from the cluster name, obClusterId and the
        // "ocp_monitor" account; otherwise it is built from the internal cluster id.
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            return mcObClusterAdapter.createObOperator(cluster.getName(),
                    cluster.getObClusterId(), "ocp_monitor");
        }
        return systemObOperatorFactory.createObOperator(cluster.getId());
    }

    /**
     * Result of getClusterTransportInfo; every field is UNKNOWN when the lookup fails.
     */
    @Data
    public static class ClusterTransportInfo {

        private ProtectionMode protectionMode;

        private RedoTransportMode redoTransportMode;

        private RedoTransportStatus redoTransportStatus;
    }

    /**
     * Result of getClusterSyncStatus; consistentTime stays null for primary clusters and for
     * clusters still synchronizing.
     */
    @Data
    public static class ClusterSyncStatus {

        private Double delayTime;

        private OffsetDateTime consistentTime;

        private ObSyncStatus syncStatus;
    }

    private boolean isSynchronized(ClusterOperator operator) {
        List<ObTenantMinTableScn> obTenantMinTableScns = operator.listObTenantTableScn();
        // True when at least one tenant's minimum system table SCN is positive; an empty list
        // gives false.
        return obTenantMinTableScns.stream().anyMatch(obTenantMinTableScn -> obTenantMinTableScn.getMinSysTableScn() > 0);
    }

}
