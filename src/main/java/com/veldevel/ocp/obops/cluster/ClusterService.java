/*
 * Declares cluster-level reads: cluster listing and info, zones and servers, performance config,
 * switchover info, primary and standby lookups by name, and running backup tasks, plus init and a
 * meta cluster check over connection properties.
 */
package com.veldevel.ocp.obops.cluster;

import com.veldevel.backup.core.obsdk.model.ObDataBackupTask;
import com.veldevel.backup.core.obsdk.model.ObLogBackupTask;
import com.veldevel.ocp.obops.cluster.model.Cluster;
import com.veldevel.ocp.obops.cluster.model.ClusterInfo;
import com.veldevel.ocp.obops.cluster.param.QueryServerParam;
import com.veldevel.ocp.obops.common.model.ClusterPerformanceConfig;
import com.veldevel.ocp.obops.common.model.Server;
import com.veldevel.ocp.obops.common.model.Zone;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.operator.cluster.model.SwitchOverInfo;
import java.util.List;

public interface ClusterService {

    List<Cluster> listAllClustersWithoutAuthorization();

    ClusterInfo getClusterInfo(Long id);

    ClusterInfo getClusterSummary(Long clusterId);

    ClusterPerformanceConfig getPerfConfig(Long clusterId);

    SwitchOverInfo getSwitchOverInfo(Long clusterId);

    List<Zone> listZone(Long clusterId);

    List<Server> listServer(Long clusterId, QueryServerParam queryParam);

    boolean isInOperation(Long clusterId);

    /**
     * Keyed by cluster name like the matching ClusterDaoManager lookups, while most methods here
     * take ids.
     */
    List<Cluster> getStandbyClusters(String clusterName);

    Cluster getPrimaryCluster(String clusterName);

    Cluster init(Cluster cluster);

    boolean checkMetaClusterByRsList(ConnectProperties connectProperties);

    /**
     * Takes a primitive long id, so null can't be passed, unlike the Long ids elsewhere.
     */
    List<String> getRootServerIpList(long id);

    List<Server> getServerList(Long clusterId);

    /**
     * Data and log backup tasks are listed separately, as two backup model types.
     */
    List<ObDataBackupTask> listRunningDataBackupTasks(Long clusterId);

    List<ObLogBackupTask> listRunningLogBackupTasks(Long clusterId);

    boolean hasRunningBackupTasks(Long clusterId);
}
