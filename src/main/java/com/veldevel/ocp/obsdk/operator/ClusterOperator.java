package com.veldevel.ocp.obsdk.operator;

import com.veldevel.backup.core.obsdk.model.ObDataBackupTask;
import com.veldevel.backup.core.obsdk.model.ObLogBackupTask;
import com.veldevel.ocp.obsdk.operator.cluster.dto.OcpAlarmMViewRefreshDelayDTO;
import com.veldevel.ocp.obsdk.operator.cluster.dto.OcpAlarmMViewRefreshResultDTO;
import com.veldevel.ocp.obsdk.operator.cluster.dto.OcpAlarmSessionKillResult;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObCluster;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObClusterCompaction;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObCollation;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServer;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObStandbyStatus;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObTenantMinTableScn;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObZone;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObZoneStorage;
import com.veldevel.ocp.obsdk.operator.cluster.model.RootServiceEvent;
import com.veldevel.ocp.obsdk.operator.cluster.model.ServerEvent;
import com.veldevel.ocp.obsdk.operator.cluster.model.SwitchOverInfo;

import java.sql.Timestamp;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

public interface ClusterOperator {

    ObCluster getCluster();

    String getObVersion();

    boolean isStandalone();

    ZoneId getSystemTenantTimeZone();

    List<ObServer> listServers();

    List<ObZone> listZones();

    void alterZone(String zoneName, String region, String idc);

    // standby clusters
    SwitchOverInfo getSwitchOverInfo();

    List<ObStandbyStatus> listObStandbyStatus();

    void verifyAllowStandby();

    void verifyDisconnectStandbyCluster(String clusterName, Long obClusterId, String newClusterName);

    List<ObTenantMinTableScn> listObTenantTableScn();

    // backup
    List<ObDataBackupTask> listRunningDataBackupTasks();

    /** The data backup jobs of all tenants, running and ended, with their status. */
    List<ObDataBackupTask> listDataBackupTasks();

    List<ObLogBackupTask> listRunningLogBackupTasks();

    // compaction
    ObClusterCompaction getClusterCompaction();

    void clearCompactionErrorFlag();

    void triggerCompaction();

    int getCompactionTabletCount();

    // upgrade
    void upgradeVirtualSchema();

    void runRootInspect();

    List<String> listUpgradeInspectFailedInfo();

    // events
    List<RootServiceEvent> listRootServiceEventsLike(String eventLike, Timestamp startTime, Timestamp endTime);

    List<RootServiceEvent> listRootServiceEvents(Timestamp startTime, Timestamp endTime, List<String> excludedModuleEvents,
            int limit, Integer offset);

    List<ServerEvent> listServerEvents(Timestamp startTime, Timestamp endTime, List<String> includedEvents, int limit,
            Integer offset);

    // shared storage
    List<ObZoneStorage> listZoneStorages();

    void changeSharedStorageDestAttribute(String path, String attribute);

    void changeSharedStorageDestAccessInfo(String path, String accessInfo, String region);

    // auto partitioned tables, materialized views and sessions, for alarms
    int getDivisionSplitNum();

    Map<String, Long> getAutoTableTypeMap();

    Map<String, Long> getAutoTableStoreMap();

    Map<String, Long> getAutoTablePartTypeMap();

    List<OcpAlarmMViewRefreshResultDTO> getMViewRefreshResultDtoList();

    List<OcpAlarmMViewRefreshDelayDTO> getMViewRefreshDelayDtoList();

    List<OcpAlarmSessionKillResult> getSessionKillResult();

    /** The collations the cluster supports (SHOW COLLATION), each with its charset. */
    List<ObCollation> listCollations();

    // Server and zone membership (ALTER SYSTEM ... SERVER / ZONE). A server's service stopped by
    // stopServer stays stopped (startServiceTime null) over process restarts until startServer.
    /** ADD SERVER: the server (its process already started) joins the zone and becomes ACTIVE. */
    void addServer(String svrIp, Integer svrPort, String zoneName);

    /** DELETE SERVER: the server turns DELETING and leaves the list once its replicas moved away. */
    void deleteServer(String svrIp, Integer svrPort, String zoneName);

    /** CANCEL DELETE SERVER: a DELETING server turns ACTIVE again. */
    void cancelDeleteServer(String svrIp, Integer svrPort, String zoneName);

    void startServer(String svrIp, Integer svrPort, String zoneName);

    void stopServer(String svrIp, Integer svrPort, String zoneName);

    /** MINOR FREEZE on one ACTIVE server, in service or not (service or zone stopped): its memtables are dumped. */
    void minorFreezeServer(String svrIp, Integer svrPort);

    /** ADD ZONE: a new zone without servers, INACTIVE until startZone. */
    void addZone(String zoneName, String region);

    void startZone(String zoneName);

    void stopZone(String zoneName);

    /** DELETE ZONE: only an INACTIVE zone without servers. */
    void deleteZone(String zoneName);

    /** ADD STORAGE: the shared storage destination (path) of a zone, with its access info. */
    void addSharedStorageDest(String zoneName, String path, String accessInfo, String region);

    /** DROP STORAGE: the zone's destination at path. */
    void dropSharedStorageDest(String zoneName, String path);

    /** RUN JOB "io_calibration" SERVER = 'svrIp:svrPort' (4.x): measures the server's disk. */
    void runIoCalibration(String svrIp, Integer svrPort);

    /** The server's IO calibration (GV$OB_IO_CALIBRATION_STATUS): IN PROGRESS, READY, FAILED; null: none yet. */
    String getIoCalibrationStatus(String svrIp, Integer svrPort);
}
