/*
 * Keeps the shared per-OB-cluster records that all OCP instances see in step with local actions,
 * and builds views of clusters that live on other OCPs. Before a cluster is created, taken over,
 * moved out or deleted, these methods check the leader's records and enrich the caller's
 * parameters, including allocating a new obClusterId. Writes go through the leader's manager,
 * while most reads use a manager that prefers the leader. Remote views, passwords and server
 * entities are fetched through per-OCP operation managers. Several collaborators are optional
 * beans, so most entry points first assert that they are present.
 */
package com.veldevel.ocp.obops.internal.cluster;

import static com.veldevel.ocp.common.lang.function.Safety.safeExecute;
import static com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers.getLeaderMcObClusterOperationManager;
import static com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers.getMcObClusterOperationManager;
import static com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers.getMcObClusterOperationManagerPreferLeader;
import static com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers.getMcObProxyClusterOperationManagerPreferLeader;
import static com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers.getMcObTenantOperationManagerPreferLeader;
import static com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers.getMcSequenceOperationManager;
import static com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers.getObClusterOperationManager;
import static com.veldevel.ocp.core.util.ExceptionUtils.require;

import com.veldevel.ocp.core.common.OcpClusterView;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.cluster.ObSyncStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.exception.BadRequestException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.mc.management.model.OcpCluster;
import com.veldevel.ocp.core.mc.operation.IamOperationManager;
import com.veldevel.ocp.core.mc.operation.McObClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.McObProxyClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.McObTenantOperationManager;
import com.veldevel.ocp.core.mc.operation.McSequenceOperationManager;
import com.veldevel.ocp.core.mc.operation.ObClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObCluster;
import com.veldevel.ocp.core.mc.operation.model.McObLink;
import com.veldevel.ocp.core.mc.operation.model.McObProxyCluster;
import com.veldevel.ocp.core.mc.operation.model.McObTenant;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverview;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.ObJdbcSecret;
import com.veldevel.ocp.core.model.ob.RootServer;
import com.veldevel.ocp.core.model.obproxy.ObproxyCluster;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.ha.mc.McObClusterOperatorFactory;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.McObClusterAdapter;
import com.veldevel.ocp.obops.cluster.constants.ClusterSyncStatus;
import com.veldevel.ocp.obops.cluster.model.Cluster;
import com.veldevel.ocp.obops.cluster.model.TakeOverClusterPreCheckResult;
import com.veldevel.ocp.obops.cluster.model.WithRemote;
import com.veldevel.ocp.obops.cluster.param.CreateObClusterParam;
import com.veldevel.ocp.obops.cluster.param.PrimaryClusterInfo;
import com.veldevel.ocp.obops.cluster.util.ClusterMapper;
import com.veldevel.ocp.obops.cluster.util.ClusterModelMapper;
import com.veldevel.ocp.obops.common.model.Server;
import com.veldevel.ocp.obops.common.model.Zone;
import com.veldevel.ocp.obops.tenant.model.BasicTenant;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObLogRestoreSource;
import com.veldevel.ocp.obsdk.connector.ConnectionMode;
import com.veldevel.ocp.obsdk.connector.ObServerAddr;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObStandbyStatus;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.mapper.CredentialMapper;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.ObJdbcCredentialProperty;
import com.veldevel.ocp.service.ob.obsdk.config.ObSdkConfig;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import com.veldevel.ocp.service.odpclient.OdpClientOperationService;
import com.veldevel.ocp.service.odpclient.model.UpdateProxyroPasswdParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class McObClusterAdapterImpl implements McObClusterAdapter {

    /**
     * Key of the sequence kept on the leader OCP; generateObClusterId reads and advances it so
     * every OCP draws obClusterIds from one counter.
     */
    private static final String MC_SEQ_CLUSTER_ID = "mc-seq-cluster-id";

    @Autowired
    private CredentialService credentialService;
    @Autowired
    private UserObOperatorFactory userObOperatorFactory;
    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private I18nService i18nService;
    /**
     * Injected with required=false, like ocpClusterManager and odpClientOperationService, so it is
     * null when no such bean is registered; methods that use it check it with unExpected before
     * the first call.
     */
    @Autowired(required = false)
    private McObClusterOperatorFactory mcObClusterOperatorFactory;
    /**
     * Source of the leader, current and per-id OCP clusters; nearly every method here depends on
     * it, and the guarded ones fail with the "please check if multi-cluster is enabled" message
     * when it is null.
     */
    @Autowired(required = false)
    private OcpClusterManager ocpClusterManager;
    /**
     * Only its connection mode is read, to decide in saveToMeta whether the new proxyro password
     * must be pushed to the proxies.
     */
    @Autowired
    private ObSdkConfig obSdkConfig;
    /**
     * Used only by saveToMeta, and only when the connection mode is PROXY.
     */
    @Autowired(required = false)
    private OdpClientOperationService odpClientOperationService;

    /**
     * Validates a create request against the leader's records and fills in derived fields on the
     * same param object. The steps run in a fixed order: leader lookup, the replication check on a
     * non-leader OCP, the type-specific checks, and finally id allocation. A request that fails
     * any check therefore never consumes an obClusterId. For a standby, the primary's root sys
     * password, full version, rootserver JSON and VPC id are written into
     * param.getPrimaryClusterInfo().
     */
    public void preprocessForCreateOb(CreateObClusterParam param) {
        ExceptionUtils.unExpected(ocpClusterManager != null,
                "ocpClusterManager is null", "please check if multi-cluster is enabled");
        OcpCluster leader = ocpClusterManager.getLeaderOcpCluster();
        ExceptionUtils.unExpected(leader != null,
                "create ob cluster failed", "can not find leader ocp cluster");
        McObClusterOperationManager leaderOperationManager = getMcObClusterOperationManager(leader);

        OcpCluster current = ocpClusterManager.getCurrentOcpCluster();
        McObClusterOperationManager currentOperationManager = getMcObClusterOperationManager(current);
        // On the leader itself both managers read the same records, so the replication check only
        // runs when the current OCP is a follower.
        if (!current.getId().equals(leader.getId())) {
            // A follower whose records lag behind the leader could accept a name the leader
            // already holds, so creation stops here until they match.
            checkReplicated(leaderOperationManager, currentOperationManager);
        }

        // A new primary must have a name no registered primary uses, and a non-empty root
        // password; illegalArgs throws when its condition is false.
        if (ObClusterType.PRIMARY == param.getType()) {
            McObCluster mcObCluster = leaderOperationManager.getPrimaryMcObClusterByName(param.getName());
            ExceptionUtils.illegalArgs(mcObCluster == null,
                    ErrorCodes.MC_OCP_CLUSTER_OB_CLUSTER_ALREADY_EXISTS);
            ExceptionUtils.illegalArgs(StringUtils.isNotEmpty(param.getPassword()),
                    ErrorCodes.OB_CLUSTER_PASSWORD_EMPTY);
        } else {
            // A standby carries its primary's name, so the param's own name, together with the
            // primary's obClusterId, identifies the primary record.
            String primaryClusterName = param.getName();
            Long primaryObClusterId = param.getPrimaryClusterInfo().getObClusterId();
            ExceptionUtils.unExpected(primaryObClusterId != null,
                    "can not create standby cluster", "the primary cluster obClusterId is needed");
            McObCluster primaryCluster = leaderOperationManager.getMcObClusterByNameAndObClusterId(
                    primaryClusterName, primaryObClusterId);
            ExceptionUtils.unExpected(primaryCluster != null,
                    "can not create standby cluster", "the primary cluster not found in multi-cluster ocp");
            ExceptionUtils.unExpected(primaryCluster.getType() == ObClusterType.PRIMARY,
                    "can not create standby cluster", "the primary cluster specified is not correct");
            ExceptionUtils.unExpected(StringUtils.isNotEmpty(primaryCluster.getRootserverJson()),
                    "can not create standby cluster", "the root serverJson of remote primary cluster is null");

            String minVersionForStandby = "2.2.50";
            boolean versionMatched = ObSdkUtils.versionAfter(primaryCluster.getObVersion(), minVersionForStandby);
            ExceptionUtils.illegalArgs(versionMatched, ErrorCodes.OB_CLUSTER_VERSION_NOT_VALID,
                    primaryClusterName, primaryObClusterId, minVersionForStandby);
            versionMatched = ObSdkUtils.versionBefore(primaryCluster.getObVersion(), "4.0.0.0");
            ExceptionUtils.illegalArgs(versionMatched, ErrorCodes.OB_CLUSTER_VERSION_NOT_VALID,
                    primaryClusterName, primaryObClusterId, minVersionForStandby);
            // How the primary is reached depends on where it is managed. A primary on this OCP is
            // opened through the local factory by its local id, and its stored root password
            // replaces whatever the caller sent. A primary on another OCP is opened directly from
            // its rootserver addresses, using the caller-supplied root password.
            ObOperator operator;
            if (isInCurrentOcp(primaryCluster)) {
                operator = userObOperatorFactory.createObOperator(primaryCluster.getOcpObClusterId());
                String rootSysPassword = acquireRootSysPassword(primaryCluster.getObClusterName());
                param.getPrimaryClusterInfo().setRootSysPassword(rootSysPassword);
            } else {
                List<ObServerAddr> serverAddrList = parseObServerList(primaryCluster.getRootserverJson());
                String rootSysPassword = param.getPrimaryClusterInfo().getRootSysPassword();
                operator = mcObClusterOperatorFactory.createObOperator(primaryClusterName, serverAddrList,
                        "root", rootSysPassword);
                // Only a remote primary faces this extra check against 2.2.60, and it fails with a
                // separate error code.
                boolean versionValid = ObSdkUtils.versionAfter(primaryCluster.getObVersion(), "2.2.60");
                ExceptionUtils.illegalArgs(versionValid, ErrorCodes.OB_CLUSTER_PRIMARY_CONFIG_URL_INVALID,
                        primaryClusterName, primaryObClusterId, minVersionForStandby);
            }
            // Runs against the primary through whichever operator was built above; if it throws,
            // the request stops before an id is allocated.
            operator.cluster().verifyAllowStandby();

            // The full version comes from buildCluster on the primary's own OCP followed by
            // calcMinObBuildVersion, so it reflects the primary's servers as that OCP currently
            // reports them.
            ObVersion obVersion = getFullVersion(primaryCluster);
            param.setFullVersion(obVersion.getFullVersion());
            param.getPrimaryClusterInfo().setFullVersion(obVersion);
            param.getPrimaryClusterInfo().setRootserverJson(primaryCluster.getRootserverJson());

            // The VPC id is copied only when the primary's OCP returns the entity; otherwise it
            // stays unset on the param.
            ObClusterOperationManager obClusterOperationManager = getObClusterOperationManager(primaryCluster.getOcpClusterId());
            obClusterOperationManager.getObClusterEntity(primaryCluster.getOcpObClusterId())
                    .ifPresent(cluster -> param.getPrimaryClusterInfo().setVpcId(cluster.getVpc().getId()));
        }

        // Allocated last, so every earlier rejection leaves the shared sequence untouched.
        Long obClusterId = generateObClusterId();
        param.setObClusterId(obClusterId);
    }

    /**
     * Treats the current OCP as replicated when its record list contains every leader record, as
     * judged by McObCluster.equals. Extra local rows are tolerated. For example, leader {A, B}
     * with current {A, B, C} passes, while leader {A, B} with current {A} throws
     * MC_STANDBY_OCP_CLUSTER_NOT_SYNCED.
     */
    private void checkReplicated(McObClusterOperationManager leaderOperationManager,
                                 McObClusterOperationManager currentOperationManager) {
        List<McObCluster> leaderObClusters = leaderOperationManager.listAllObClusters();
        List<McObCluster> currentObClusters = currentOperationManager.listAllObClusters();
        boolean replicated = currentObClusters.containsAll(leaderObClusters);
        ExceptionUtils.unExpected(replicated, ErrorCodes.MC_STANDBY_OCP_CLUSTER_NOT_SYNCED);
    }

    /**
     * Compares the record's owning OCP id with this OCP's id using Long.equals, so boxed values
     * are compared by value rather than by reference.
     */
    private boolean isInCurrentOcp(McObCluster obCluster) {
        Long currentOcpClusterId = ocpClusterManager.getCurrentOcpClusterId();
        return currentOcpClusterId.equals(obCluster.getOcpClusterId());
    }

    private boolean isNotInCurrentOcp(McObCluster obCluster) {
        return !isInCurrentOcp(obCluster);
    }

    /**
     * Turns the stored rootserver JSON into connection addresses. Each root server contributes its
     * IP and SQL port, because the operator connects over SQL.
     */
    private List<ObServerAddr> parseObServerList(String rootserverJson) {
        List<RootServer> rootServers = ClusterModelMapper.buildRootSeverList(rootserverJson);
        return rootServers.stream().map(this::buildObServerAddr).collect(Collectors.toList());
    }

    private ObServerAddr buildObServerAddr(RootServer rootServer) {
        return ObServerAddr.builder()
                .address(rootServer.getSvrIp())
                .port(rootServer.getSql_port())
                .build();
    }

    /**
     * Reads the locally stored password of the MySQL-mode superuser in the sys tenant of the named
     * cluster; it is only valid when the cluster is managed by this OCP.
     */
    private String acquireRootSysPassword(String clusterName) {
        String tenantName = "sys";
        String dbUser = TenantMode.MYSQL.getSuperUser();
        return credentialService.acquireObPassword(clusterName, tenantName, dbUser);
    }

    /**
     * Rejects a takeover when the same name and obClusterId are already registered under any OCP.
     * For a primary, it also rejects the request if any primary with that name is registered. For
     * a standby, the primary must already be registered and must not still be TAKINGOVER on its
     * own OCP. The primary must also list this standby among its standbys, although that last
     * check is skipped when the primary cannot be reached.
     */
    public void takeOverPreCheckForStandby(TakeOverClusterPreCheckResult result) {
        ExceptionUtils.unExpected(ocpClusterManager != null,
                "ocpClusterManager is null", "please check if multi-cluster is enabled");
        OcpCluster leaderOcp = ocpClusterManager.getLeaderOcpCluster();
        ExceptionUtils.unExpected(leaderOcp != null,
                "take over ob cluster failed", "can not find leader ocp cluster");
        McObClusterOperationManager mcObClusterOperationManager = getMcObClusterOperationManager(leaderOcp);
        McObCluster mcObCluster = mcObClusterOperationManager.getMcObClusterByNameAndObClusterId(
                result.getClusterName(), result.getObClusterId());
        if (mcObCluster != null) {
            throw new BadRequestException(ErrorCodes.OB_CLUSTER_TAKEOVER_ALREADY_EXISTS_IN_MULTI_OCP,
                    mcObCluster.getObClusterName(), mcObCluster.getObClusterId(), mcObCluster.getOcpClusterId());
        }
        if (ObClusterType.PRIMARY.equals(result.getClusterType())) {
            McObCluster primary = mcObClusterOperationManager.getPrimaryMcObClusterByName(result.getClusterName());
            if (primary != null) {
                throw new BadRequestException(ErrorCodes.OB_CLUSTER_TAKEOVER_PRIMARY_ALREADY_EXISTS_IN_MULTI_OCP,
                        result.getClusterName(), primary.getOcpClusterId());
            }
        } else {
            McObCluster primary = mcObClusterOperationManager.getMcObClusterByNameAndObClusterId(
                    result.getClusterName(), result.getPrimaryObClusterId());
            if (primary == null) {
                throw new BadRequestException(ErrorCodes.OB_CLUSTER_TAKEOVER_PRIMARY_FIRST);
            }
            // The status is read live from the OCP that owns the primary, not from the shared
            // record, so an in-progress takeover there is seen.
            OcpCluster ocpCluster = ocpClusterManager.getOcpCluster(primary.getOcpClusterId());
            ObClusterOperationManager remoteObClusterOperationManager =
                    getObClusterOperationManager(ocpCluster);
            ObClusterStatus status = remoteObClusterOperationManager.getObClusterStatus(
                    primary.getObClusterName(), primary.getObClusterId());
            if (ObClusterStatus.TAKINGOVER == status) {
                throw new BadRequestException(ErrorCodes.OB_CLUSTER_TAKEOVER_PRIMARY_NOT_FINISHED);
            }
            checkStandbyRelation(primary, result);
        }
    }

    /**
     * Only a primary is checked. It may be moved out only when every standby with its name is
     * either unresolvable or has a null or MOVED_OUT status. Standbys are resolved through
     * buildCluster, so unreachable OCPs yield simple views with a null status, and those count as
     * tolerated. For example, standbys [MOVED_OUT, null] pass, while [RUNNING] throws
     * OB_CLUSTER_STANDBY_EXISTS.
     */
    public void moveOutPreCheckForStandby(ObClusterEntity clusterEntity) {
        ExceptionUtils.unExpected(ocpClusterManager != null,
                "ocpClusterManager is null", "please check if multi-cluster is enabled");
        OcpCluster leaderOcp = ocpClusterManager.getLeaderOcpCluster();
        ExceptionUtils.unExpected(leaderOcp != null,
                "move out ob cluster failed", "can not find leader ocp cluster");
        McObClusterOperationManager mcObClusterOperationManager = getMcObClusterOperationManager(leaderOcp);

        if (ObClusterType.PRIMARY.equals(clusterEntity.getType())) {
            List<Cluster> standbyClusters = mcObClusterOperationManager.listObClusters(clusterEntity.getName(),
                    ObClusterType.STANDBY).stream().map(this::buildCluster).filter(Objects::nonNull)
                    .collect(Collectors.toList());
            ExceptionUtils.illegalArgs(CollectionUtils.isEmpty(standbyClusters) ||
                            standbyClusters.stream().allMatch(c -> c.getStatus() == null
                                    || c.getStatus().equals(ObClusterStatus.MOVED_OUT)),
                    ErrorCodes.OB_CLUSTER_STANDBY_EXISTS);
        }
    }

    /**
     * Keeps the version on the leader's record for this name and obClusterId in line with the
     * version just observed, so later checks such as the standby version window read current data.
     */
    public void updateMcObClusterVersion(ObClusterEntity clusterEntity, String obVersion) {
        ExceptionUtils.unExpected(ocpClusterManager != null,
                "ocpClusterManager is null", "please check if multi-cluster is enabled");
        OcpCluster leaderOcp = ocpClusterManager.getLeaderOcpCluster();
        ExceptionUtils.unExpected(leaderOcp != null,
                "move out ob cluster failed", "can not find leader ocp cluster");
        McObClusterOperationManager mcObClusterOperationManager = getMcObClusterOperationManager(leaderOcp);

        String clusterName = clusterEntity.getName();
        Long obClusterId = clusterEntity.getObClusterId();
        McObCluster mcObCluster = mcObClusterOperationManager
                .getMcObClusterByNameAndObClusterId(clusterName, obClusterId);
        // The record is written only when it exists and the reported version differs from the stored one.
        if (mcObCluster != null && !StringUtils.equals(mcObCluster.getObVersion(), obVersion)) {
            log.info("detect ob version changed accord to mc_ob_cluster, "
                            + "clusterName={}, obClusterId={}, previous={}, current={}", clusterName, obClusterId,
                    mcObCluster.getObVersion(), obVersion);
            mcObClusterOperationManager.updateMcObClusterVersion(
                    clusterName, obClusterId, obVersion);
        }
    }

    /**
     * Registers a cluster of this OCP in the leader's records, keyed by name and obClusterId and
     * pointing back to the local id. The row is saved before the primary is looked up by name. For
     * a standby whose primary is managed by another OCP, the sys credentials are then copied
     * locally. Because of short-circuit evaluation, isNotInCurrentOcp is only called for standbys.
     */
    public void saveToMeta(Cluster cluster, String rootSysPassword) {
        ExceptionUtils.unExpected(ocpClusterManager != null,
                "ocpClusterManager is null", "please check if multi-cluster is enabled");
        Long currentOcpClusterId = ocpClusterManager.getCurrentOcpClusterId();
        McObClusterOperationManager mcObClusterOperationManager = getLeaderMcObClusterOperationManager();
        McObCluster mcObCluster = McObCluster.builder()
                .ocpClusterId(currentOcpClusterId)
                .obClusterId(cluster.getObClusterId())
                .obClusterName(cluster.getName())
                .ocpObClusterId(cluster.getId())
                .type(cluster.getType())
                .architecture(cluster.getArchitecture())
                .obVersion(cluster.getObVersion())
                .build();
        mcObClusterOperationManager.saveMcObCluster(mcObCluster);

        McObCluster primary = mcObClusterOperationManager.getPrimaryMcObClusterByName(cluster.getName());
        if (ObClusterType.STANDBY == cluster.getType() && isNotInCurrentOcp(primary)) {
            // ocp_monitor and proxyro passwords are taken from the primary's OCP, while root uses
            // the password the caller supplied. All three are stored under the standby's local id
            // in the sys tenant.
            String ocpMonitorPwd = getRemoteClusterPassword(primary, "ocp_monitor");
            String proxyroPasswd = getRemoteClusterPassword(primary, "proxyro");
            saveSysCredential(cluster.getId(), cluster.getName(), "ocp_monitor", ocpMonitorPwd);
            saveSysCredential(cluster.getId(), cluster.getName(), "root", rootSysPassword);
            saveSysCredential(cluster.getId(), cluster.getName(), "proxyro", proxyroPasswd);
            // In PROXY mode, connections pass through the proxies, so they are given the copied
            // proxyro password for this cluster name only.
            if (ConnectionMode.PROXY.equals(obSdkConfig.getConnectionMode())) {
                odpClientOperationService.updateAllOcpProxroPasswd(UpdateProxyroPasswdParam.builder()
                        .clusterNameList(Collections.singletonList(cluster.getName()))
                        .newPassword(proxyroPasswd).build());
            }
        }
    }

    /**
     * Stores a sys-tenant OB credential without validating it against the cluster. Because
     * createOrReplace is used, calling it again for the same user overwrites the earlier password.
     */
    private void saveSysCredential(long clusterId, String clusterName, String dbUser, String password) {
        CreateCredentialParam request = new CreateCredentialParam();
        request.setTargetType(AccessTargetType.OB);
        request.setValidate(false);
        request.setObJdbcCredentialProperty(ObJdbcCredentialProperty.builder()
                .clusterId(clusterId)
                .clusterName(clusterName)
                .tenantName("sys")
                .username(dbUser)
                .password(password)
                .build());
        credentialService.createOrReplaceCredential(request);
    }

    /**
     * Writes the rootserver JSON of the record matching name, obClusterId and type through the
     * leader's manager.
     */
    public void updateRootServerJson(String clusterName, Long obClusterId, String clusterType, String rootserverJson) {
        OcpCluster ocpCluster = ocpClusterManager.getLeaderOcpCluster();
        ExceptionUtils.unExpected(ocpCluster != null,
                "update root server json failed", "can not find leader ocp cluster");
        McObClusterOperationManager mcObClusterOperationManager = getMcObClusterOperationManager(ocpCluster);
        mcObClusterOperationManager.updateRootserverJson(clusterName, obClusterId, clusterType, rootserverJson);
    }

    /**
     * Returns the primary's VPC, obClusterId and rootserver JSON for use while deleting a cluster.
     * A primary whose sync status is VALID cannot be deleted while any standby record with its
     * name exists, whatever that standby's status. For a standby, the primary is found through the
     * shared name. Its entity is read from the local DAO when this OCP owns it, and otherwise
     * through the owner OCP's manager. Both paths throw COMMON_NOT_FOUND when nothing is found.
     */
    public PrimaryClusterInfo preprocessForDeleteOb(ObClusterEntity clusterEntity) {
        OcpCluster ocpCluster = ocpClusterManager.getLeaderOcpCluster();
        ExceptionUtils.unExpected(ocpCluster != null,
                "delete ob cluster failed", "can not find leader ocp cluster");
        McObClusterOperationManager mcObClusterOperationManager = getMcObClusterOperationManager(ocpCluster);
        if (ObClusterType.PRIMARY.equals(clusterEntity.getType())
                && ObSyncStatus.VALID == clusterEntity.getSyncStatus()) {
            List<McObCluster> mcObClusters = mcObClusterOperationManager
                    .listObClusters(clusterEntity.getName(), ObClusterType.STANDBY);
            ExceptionUtils.illegalArgs(CollectionUtils.isEmpty(mcObClusters),
                    "can not delete primary since standby still exists in multi-cluster ocp");
        }

        McObCluster primaryCluster = mcObClusterOperationManager.getPrimaryMcObClusterByName(clusterEntity.getName());
        require(primaryCluster != null, ErrorCodes.COMMON_NOT_FOUND, McObCluster.class, clusterEntity.getName());
        Long currentOcpId = ocpClusterManager.getCurrentOcpClusterId();
        Long primaryOcpClusterId = primaryCluster.getOcpClusterId();
        ObClusterEntity primaryEntity;
        if (primaryOcpClusterId.equals(currentOcpId)) {
            primaryEntity = clusterDaoManager.nullSafeGetCluster(primaryCluster.getOcpObClusterId());
        } else {
            ObClusterOperationManager obClusterOperationManager = getObClusterOperationManager(primaryOcpClusterId);
            Optional<ObClusterEntity> optional =
                    obClusterOperationManager.getObClusterEntity(primaryCluster.getOcpObClusterId());
            require(optional.isPresent(), ErrorCodes.COMMON_NOT_FOUND, McObCluster.class, clusterEntity.getName());
            primaryEntity = optional.get();
        }
        // Deletion needs the primary's rootserver JSON, so an empty value stops the preprocessing
        // here.
        ExceptionUtils.unExpected(StringUtils.isNotEmpty(primaryEntity.getRootserverJson()),
                "preprocess for delete cluster failed", "the rootserverJson of primary cluster is null");
        return PrimaryClusterInfo.builder()
                .vpcId(primaryEntity.getVpc().getId())
                .vpcName(primaryEntity.getVpc().getName())
                .obClusterId(primaryEntity.getObClusterId())
                .rootserverJson(primaryEntity.getRootserverJson())
                .build();
    }

    /**
     * Appends, in place, views of clusters registered by other OCPs. With NONE it returns before
     * the multi-cluster check, so callers can use it even when the optional beans are absent.
     */
    public void appendRemoteClusters(List<Cluster> localClusters, WithRemote withRemote) {
        if (WithRemote.NONE == withRemote) {
            log.info("no need get remote clusters, withRemote={}", withRemote.getValue());
            return;
        }
        ExceptionUtils.unExpected(ocpClusterManager != null,
                "ocpClusterManager is null", "please check if multi-cluster is enabled");
        Long currentOcpClusterId = ocpClusterManager.getCurrentOcpClusterId();
        McObClusterOperationManager mcObClusterOperationManager = getMcObClusterOperationManagerPreferLeader();
        // 排除 DISABLED_WITH_READ_ONLY 状态的集群
        List<String> relatedClusterNames = localClusters.stream()
                .filter(cluster -> !ObSyncStatus.DISABLED_WITH_READ_ONLY.equals(cluster.getSyncStatus()))
                .map(Cluster::getName).distinct().collect(Collectors.toList());
        // Each matching record triggers buildCluster, which contacts its OCP, so the parallel
        // stream overlaps those remote calls. Collectors.toList keeps encounter order, and records
        // that resolve to null are dropped.
        List<Cluster> remoteClusters = mcObClusterOperationManager.listAllObClusters().parallelStream()
                .filter(t -> !t.getOcpClusterId().equals(currentOcpClusterId))
                .filter(t -> matchRemoteCondition(t, relatedClusterNames, withRemote))
                .map(this::buildCluster)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        localClusters.addAll(remoteClusters);
    }

    /**
     * With ALL, every remote record matches. With RELATED, only records whose name appears among
     * the local cluster names match; for example, local names [c1] match a remote c1 but not a
     * remote c2. Any other value matches nothing.
     */
    private boolean matchRemoteCondition(McObCluster mcObCluster,
                                         List<String> relatedClusterNames, WithRemote withRemote) {
        if (WithRemote.ALL == withRemote) {
            return true;
        }
        if (WithRemote.RELATED == withRemote) {
            return relatedClusterNames.contains(mcObCluster.getObClusterName());
        }
        return false;
    }

    /**
     * Lists standby records with the given name that are owned by other OCPs, each resolved
     * through buildCluster. Records for which buildCluster returns null are not filtered out, so
     * they stay in the list as null entries.
     */
    public List<Cluster> listRemoteStandbyClusters(String clusterName) {
        ExceptionUtils.unExpected(ocpClusterManager != null,
                "ocpClusterManager is null", "please check if multi-cluster is enabled");
        McObClusterOperationManager mcObClusterOperationManager = getMcObClusterOperationManagerPreferLeader();
        Long currentOcpClusterId = ocpClusterManager.getCurrentOcpClusterId();
        List<McObCluster> mcObClusters = mcObClusterOperationManager.listObClusters(clusterName, ObClusterType.STANDBY);
        return mcObClusters.stream()
                .filter(t -> !t.getOcpClusterId().equals(currentOcpClusterId))
                .map(this::buildCluster)
                .collect(Collectors.toList());
    }

    /**
     * Looks up the primary by name without filtering on OCP id, so the result may also be a
     * cluster managed by this OCP. OB_CLUSTER_PRIMARY_NOT_FOUND is raised when no primary is
     * registered.
     */
    public Cluster getRemotePrimaryCluster(String clusterName) {
        McObClusterOperationManager mcObClusterOperationManager = getMcObClusterOperationManagerPreferLeader();
        McObCluster mcObCluster = mcObClusterOperationManager.getPrimaryMcObClusterByName(clusterName);
        require(mcObCluster != null, ErrorCodes.OB_CLUSTER_PRIMARY_NOT_FOUND, clusterName);
        return buildCluster(mcObCluster);
    }

    /**
     * Sets the same view of the current OCP on every cluster in the list; an empty list is left
     * unchanged.
     */
    public void attachCurrentOcpCluster(List<Cluster> clusters) {
        ExceptionUtils.unExpected(ocpClusterManager != null,
                "ocpClusterManager is null", "please check if multi-cluster is enabled");
        OcpCluster currentOcpCluster = ocpClusterManager.getCurrentOcpCluster();
        OcpClusterView ocpClusterView = OcpClusterView.of(currentOcpCluster);
        clusters.forEach(t -> t.setOcpCluster(ocpClusterView));
    }

    public void attachCurrentOcpCluster(Cluster cluster) {
        ExceptionUtils.unExpected(ocpClusterManager != null,
                "ocpClusterManager is null", "please check if multi-cluster is enabled");
        OcpCluster currentOcpCluster = ocpClusterManager.getCurrentOcpCluster();
        OcpClusterView ocpClusterView = OcpClusterView.of(currentOcpCluster);
        cluster.setOcpCluster(ocpClusterView);
    }

    /**
     * Removes the record for name and obClusterId through the leader's manager; any failure
     * propagates to the caller.
     */
    public void deleteMcObCluster(String clusterName, Long obClusterId) {
        log.info("Deleting mc ob cluster: {}:{}", clusterName, obClusterId);
        McObClusterOperationManager mcObClusterOperationManager = getLeaderMcObClusterOperationManager();
        mcObClusterOperationManager.deleteObCluster(clusterName, obClusterId);
        log.info("Delete mc ob cluster: {}:{} success", clusterName, obClusterId);
    }

    /**
     * Same as deleteMcObCluster, but every exception is logged and discarded, so cleanup paths can
     * continue after a failure.
     */
    public void safeDeleteObCluster(String clusterName, Long obClusterId) {
        try {
            deleteMcObCluster(clusterName, obClusterId);
        } catch (Exception ex) {
            log.warn("Failed to delete mc ob cluster: {}:{}, errMsg:{}, cause:{}",
                    clusterName, obClusterId, ex.getMessage(), ex.getCause());
        }
    }

    /**
     * Opens an operator for a registered cluster by name, obClusterId and database user through
     * the optional factory.
     */
    @Override
    public ObOperator createObOperator(String clusterName, Long obClusterId, String dbUser) {
        ExceptionUtils.unExpected(mcObClusterOperatorFactory != null,
                "mcObClusterOperatorFactory is null", "please check if multi-cluster is enabled");
        return mcObClusterOperatorFactory.createObOperator(clusterName, obClusterId, dbUser);
    }

    /**
     * Picks an id larger than every id either sequence or any existing record would hand out. For
     * example, a leader sequence of 10, a local sequence of 8 and a highest registered id of 12
     * give max(10, 8) = 10, raised to 12 + 1 = 13. Both sequences are then updated with their read
     * value plus one and 14, the returned id plus one.
     */
    Long generateObClusterId() {
        ExceptionUtils.unExpected(ocpClusterManager != null,
                "ocpClusterManager is null", "please check if multi-cluster is enabled");
        OcpCluster ocpCluster = ocpClusterManager.getLeaderOcpCluster();
        ExceptionUtils.unExpected(ocpCluster != null,
                "generate ObClusterId failed", "can not find leader ocp cluster");
        McSequenceOperationManager mcSequenceOperationManager = getMcSequenceOperationManager(ocpCluster);
        McObClusterOperationManager mcObClusterOperationManager = getMcObClusterOperationManager(ocpCluster);
        long mcGeneratedId = mcSequenceOperationManager.getSequence(MC_SEQ_CLUSTER_ID);
        // The local sequence is consulted too, so an id already used by a locally managed cluster
        // is not handed out again.
        long localGeneratedId = clusterDaoManager.getNextObClusterIdFromLocalSequence();
        long generatedId = Math.max(mcGeneratedId, localGeneratedId);
        // Existing records are scanned because ids can exist beyond both sequences, for example
        // from clusters that were taken over.
        Optional<Long> maxObClusterIdOptional = mcObClusterOperationManager.listAllObClusters()
                .stream().map(McObCluster::getObClusterId)
                .max(Comparator.comparingLong(Long::valueOf));
        if (maxObClusterIdOptional.isPresent()) {
            long nextIdOfCluster = maxObClusterIdOptional.get() + 1L;
            if (nextIdOfCluster > generatedId) {
                generatedId = nextIdOfCluster;
            }
        }
        mcSequenceOperationManager.updateSequence(MC_SEQ_CLUSTER_ID, mcGeneratedId + 1L, generatedId + 1L);
        clusterDaoManager.setObClusterIdFromLocalSequence(localGeneratedId + 1L, generatedId + 1L);
        return generatedId;
    }

    /**
     * Builds a full view of a registered cluster from the OCP that owns it. If that OCP's manager
     * cannot be built, a simple view made from the record alone is returned. If the OCP is
     * reachable but no longer knows the cluster, null is returned. Otherwise the overview is
     * mapped and zones with their servers are attached. In every non-null case, the view of the
     * owning OCP is set on the result.
     */
    private Cluster buildCluster(McObCluster mcObCluster) {
        ExceptionUtils.unExpected(ocpClusterManager != null,
                "ocpClusterManager is null", "please check if multi-cluster is enabled");
        Long ocpClusterId = mcObCluster.getOcpClusterId();
        OcpCluster ocpCluster = ocpClusterManager.getOcpCluster(ocpClusterId);
        ObClusterOperationManager remoteObClusterOperationManager;
        try {
            remoteObClusterOperationManager = OcpMultiClusterOperationManagers.getObClusterOperationManager(ocpCluster);
        } catch (Exception ex) {
            log.warn("remote ocp can not be connected, ocp id={}, address={}",
                    ocpCluster.getId(), ocpCluster.getAddress());
            Cluster cluster = buildSimpleCluster(mcObCluster);
            cluster.setOcpCluster(OcpClusterView.of(ocpCluster));
            return cluster;
        }
        Optional<ObClusterOverview> overview = remoteObClusterOperationManager
                .getObClusterOverview(mcObCluster.getOcpObClusterId());
        // Callers such as appendRemoteClusters and moveOutPreCheckForStandby drop null results, so
        // a cluster missing on its OCP simply disappears from their output.
        if (!overview.isPresent()) {
            log.warn("specified cluster not found in remote ocp, ocp id={}, address={}",
                    ocpCluster.getId(), ocpCluster.getAddress());
            return null;
        }
        Cluster cluster = ClusterMapper.INSTANCE.overviewToCluster(overview.get());
        cluster.setOcpCluster(OcpClusterView.of(ocpCluster));

        // Servers are grouped by zone name so each zone can pick up its own list in one map
        // lookup.
        Map<String, List<Server>> serversMap = remoteObClusterOperationManager
                .listObServerOverviews(cluster.getId()).stream()
                .map(Server::fromOverview).collect(Collectors.groupingBy(Server::getZoneName));
        List<Zone> zones = remoteObClusterOperationManager
                .listObZoneOverviews(cluster.getId()).stream()
                .map(Zone::fromOverview)
                .peek(t -> {
                    // A zone with no servers gets null from the map, not an empty list.
                    List<Server> servers = serversMap.get(t.getName());
                    t.setServers(servers);
                }).collect(Collectors.toList());
        cluster.setZones(zones);
        return cluster;
    }

    /**
     * Uses only data stored in the record. The sync status is set to VALID and the status is left
     * null; no zones are set.
     */
    private Cluster buildSimpleCluster(McObCluster mcObCluster) {
        Cluster cluster = new Cluster();
        cluster.setName(mcObCluster.getObClusterName());
        cluster.setObClusterId(mcObCluster.getObClusterId());
        cluster.setId(mcObCluster.getOcpObClusterId());
        cluster.setType(mcObCluster.getType());
        cluster.setSyncStatus(ObSyncStatus.VALID);
        cluster.setRootServers(ClusterModelMapper.toRootSeverList(mcObCluster.getRootserverJson()));
        cluster.setObVersion(mcObCluster.getObVersion());
        return cluster;
    }

    /**
     * Resolves the cluster's current view and uses the minimum build version computed over it as
     * the full version.
     */
    private ObVersion getFullVersion(McObCluster mcObCluster) {
        Cluster cluster = buildCluster(mcObCluster);
        ClusterModelMapper.calcMinObBuildVersion(cluster);
        return new ObVersion(cluster.getMinObBuildVersion());
    }

    /**
     * Reads a sys-tenant password from the OCP that owns the given cluster. It fetches that OCP's
     * secret key and all of its OB credentials, decrypts each one with the key, and keeps those
     * matching cluster name, sys tenant and user name. The first match is returned, and no match
     * throws with the searched key in the message.
     */
    private String getRemoteClusterPassword(McObCluster obCluster, String username) {
        ExceptionUtils.unExpected(ocpClusterManager != null,
                "ocpClusterManager is null", "please check if multi-cluster is enabled");
        OcpCluster ocpCluster = ocpClusterManager.getOcpCluster(obCluster.getOcpClusterId());
        IamOperationManager remoteIamOperationManager =
                OcpMultiClusterOperationManagers.getIamOperationManager(ocpCluster);
        String secretKey = remoteIamOperationManager.getCredentialSecretKey();
        List<CredentialEntity> credentialEntities = remoteIamOperationManager.listObCredentials();
        String clusterName = obCluster.getObClusterName();
        String tenantName = "sys";
        Predicate<Credential> credentialPredicate = credential -> credential.getObJdbcSecret() != null
                && StringUtils.equals(clusterName, credential.getObJdbcSecret().getClusterName())
                && StringUtils.equals(tenantName, credential.getObJdbcSecret().getTenantName())
                && StringUtils.equals(username, credential.getObJdbcSecret().getUsername());
        CredentialMapper credentialMapper = CredentialMapper.of(AccessTargetType.OB);
        List<Credential> credentials = credentialEntities.stream()
                .map(t -> credentialMapper.mapToModel(t, secretKey))
                .filter(credentialPredicate)
                .collect(Collectors.toList());
        ExceptionUtils.unExpected(CollectionUtils.isNotEmpty(credentials),
                "can not find credentials in multi-ocp",
                String.format("clusterName:'%s', tenantName:'%s', username:'%s'",
                        clusterName, tenantName, username));
        Credential credential = credentials.get(0);
        return Optional.ofNullable(credential)
                .map(Credential::getObJdbcSecret)
                .map(ObJdbcSecret::getPassword)
                .orElse(null);
    }

    /**
     * Records in the task context which obClusterIds a failover abandons and which standby takes
     * over. For example, primary obClusterId 101 and standbys with local ids 2 and 3 (obClusterIds
     * 102 and 103), with clusterId 2, give abandoned ["103", "101"] and standby "102". Values are
     * stored as strings.
     */
    public void attachMcFailoverContext(Long clusterId, ObClusterEntity primary,
                                        List<ObClusterEntity> standbys, Context context) {
        List<Long> abandonedObClusterIds = standbys.stream()
                .filter(cluster -> !cluster.getId().equals(clusterId))
                .map(ObClusterEntity::getObClusterId)
                .collect(Collectors.toList());
        // The old primary is always among the abandoned ids, after the other standbys.
        abandonedObClusterIds.add(primary.getObClusterId());
        Optional<ObClusterEntity> optional = standbys.stream()
                .filter(standby -> standby.getId().equals(clusterId)).findFirst();
        assert optional.isPresent();
        Long standbyObClusterId = optional.get().getObClusterId();
        context.putList(ContextKey.OB_CLUSTER_IDS,
                abandonedObClusterIds.stream().map(String::valueOf).collect(Collectors.toList()));
        context.put(ContextKey.STANDBY_OB_CLUSTER_ID, String.valueOf(standbyObClusterId));
    }

    /**
     * A cluster counts as in operation only when its record exists and carries a locker id; a
     * missing record yields false.
     */
    public boolean isInOperation(String clusterName, Long obClusterId) {
        McObClusterOperationManager obClusterOperationManager = getLeaderMcObClusterOperationManager();
        McObCluster cluster = obClusterOperationManager.getMcObClusterByNameAndObClusterId(clusterName,
                obClusterId);
        return cluster != null && cluster.getLockerId() != null;
    }

    /**
     * Reads the sys password of the given user for the named primary from the credentials of the
     * OCP that owns the primary.
     */
    @Override
    public String getPrimaryClusterSysPassword(String clusterName, String username) {
        OcpCluster ocpCluster = ocpClusterManager.getLeaderOcpCluster();
        ExceptionUtils.unExpected(ocpCluster != null,
                "save meta failed", "can not find leader ocp cluster");
        McObClusterOperationManager mcObClusterOperationManager = getMcObClusterOperationManager(ocpCluster);
        McObCluster primary = mcObClusterOperationManager.getPrimaryMcObClusterByName(clusterName);
        return getRemoteClusterPassword(primary, username);
    }

    /**
     * Finds a server by IP and SQL port and returns it with its cluster entity attached. A
     * positive obClusterId narrows the search to that one record. A null or non-positive id
     * instead searches every cluster with the name. Failures to build a remote manager are
     * swallowed by safeExecute and turn into an empty result.
     */
    public Optional<ObServerEntity> getObServerEntity(String clusterName,
                                                      Long obClusterId, String svrIp, Integer sqlPort) {
        // Zero and negative ids are treated as unknown, just like null.
        if (obClusterId != null && obClusterId > 0) {
            McObClusterOperationManager mcObClusterOperationManager = getMcObClusterOperationManagerPreferLeader();
            McObCluster mcObCluster =
                    mcObClusterOperationManager.getMcObClusterByNameAndObClusterId(clusterName, obClusterId);
            if (mcObCluster == null) {
                log.warn("Failed to get ob cluster, name={}, obClusterId={}", clusterName, obClusterId);
                return Optional.empty();
            }
            ObClusterOperationManager obClusterOperationManager =
                    safeExecute(() -> getObClusterOperationManager(mcObCluster.getOcpClusterId())).orElse(null);
            if (obClusterOperationManager == null) {
                log.warn("Failed to build ob cluster operation manager of ocp cluster {}",
                        mcObCluster.getOcpClusterId());
                return Optional.empty();
            }
            ObClusterEntity cluster = obClusterOperationManager
                    .getObClusterEntity(mcObCluster.getOcpObClusterId()).orElse(null);
            if (cluster == null) {
                return Optional.empty();
            }
            return cluster.getServers().stream()
                    .filter(server -> server.getIp().equals(svrIp) && server.getSqlPort().equals(sqlPort))
                    .findFirst()
                    .map(server -> {
                        server.setCluster(cluster);
                        return server;
                    });
        } else {
            return getObServerEntity0(clusterName, svrIp, sqlPort);
        }
    }

    /**
     * Sets the current OCP on the cluster's local proxy clusters, then appends one proxy cluster
     * per link registered for this cluster name. Each appended entry takes its id from the link,
     * its name from the linked proxy record, and its OCP view from a map of all OCPs. Links are
     * not filtered by OCP id, so links registered by the current OCP are appended as well.
     */
    public void appendRemoteObProxyCluster(Cluster cluster) {
        List<ObproxyCluster> obproxyClusters = cluster.getObproxyClusters();
        // Covers both a null and an empty list; a non-empty list is reused and extended in place.
        if (CollectionUtils.isEmpty(obproxyClusters)) {
            obproxyClusters = new ArrayList<>();
        }
        OcpClusterView currentOcpCluster = OcpClusterView.of(ocpClusterManager.getCurrentOcpCluster());
        obproxyClusters.forEach(obproxy -> obproxy.setOcpCluster(currentOcpCluster));

        McObProxyClusterOperationManager mcObProxyClusterOperationManager =
                getMcObProxyClusterOperationManagerPreferLeader();
        List<McObLink> mcObLinks = mcObProxyClusterOperationManager.listMcObLinkByObClusterName(cluster.getName());
        // Collectors.toMap throws IllegalStateException if two OCP clusters share an id.
        Map<Long, OcpClusterView> ocpClusterMap = ocpClusterManager.getAllOcpClusters().stream()
                .collect(Collectors.toMap(OcpCluster::getId, OcpClusterView::of));
        List<ObproxyCluster> remoteObProxyClusters = mcObLinks.stream().map(mcObLink -> {
            McObProxyCluster mcObProxyCluster =
                    mcObProxyClusterOperationManager.getMcObProxyCluster(mcObLink.getOcpClusterId(),
                            mcObLink.getObproxyClusterId());
            ObproxyCluster obproxyCluster = new ObproxyCluster();
            obproxyCluster.setId(mcObLink.getObproxyClusterId());
            obproxyCluster.setName(mcObProxyCluster.getName());
            obproxyCluster.setOcpCluster(ocpClusterMap.get(mcObLink.getOcpClusterId()));
            return obproxyCluster;
        }).collect(Collectors.toList());
        obproxyClusters.addAll(remoteObProxyClusters);
        cluster.setObproxyClusters(obproxyClusters);
    }

    @Override
    public OcpCluster getCurrentOcpCluster() {
        return ocpClusterManager.getCurrentOcpCluster();
    }

    /**
     * Returns the restore source of the root primary tenant reached from the given tenant. It does
     * so only when that root tenant exists, does not hold the PRIMARY role, and receives logs over
     * the network. In every other case it returns null.
     */
    public ObLogRestoreSource getRootPrimaryTenantRestoreSource(BasicTenant tenant) {
        McObTenantOperationManager obTenantOperationManager = getMcObTenantOperationManagerPreferLeader();
        McObTenant rootTenant = obTenantOperationManager.findRootPrimaryTenant(
                tenant.getClusterName(), tenant.getTenantId());
        if (rootTenant != null && rootTenant.getLogTransportMode() != null
                && !TenantRole.PRIMARY.equals(rootTenant.getRole())
                && rootTenant.getLogTransportMode().equals(LogTransportMode.NETWORK)) {
            // The factory is fetched from the bean context at call time rather than taken from the
            // optional field.
            McObClusterOperatorFactory operatorFactory =
                    BeanUtils.getBean(McObClusterOperatorFactory.class);
            TenantOperator tenantOperator =
                    operatorFactory.createObOperator(rootTenant.getClusterName()).tenant();
            return tenantOperator.getLogRestoreSource(rootTenant.getObTenantId());
        }
        return null;
    }

    /**
     * Confirms that the primary lists the standby being taken over, matching both cluster name and
     * obClusterId. If the primary cannot be opened, the check is skipped after a warning and the
     * precheck passes. A reachable primary that does not list the standby raises
     * OB_CLUSTER_TAKEOVER_PRIMARY_FIRST.
     */
    private void checkStandbyRelation(McObCluster primary, TakeOverClusterPreCheckResult result) {
        ClusterOperator clusterOperator;
        try {
            clusterOperator = mcObClusterOperatorFactory.createObOperator(primary.getObClusterName(),
                    primary.getObClusterId()).cluster();
        } catch (Exception ex) {
            log.warn("Failed to check primary standby relation of cluster {}, ex:", primary.getObClusterName(), ex);
            return;
        }
        List<ObStandbyStatus> obStandbyStatuses = clusterOperator.listObStandbyStatus();
        boolean match = obStandbyStatuses.stream()
                .anyMatch(status -> result.getClusterName().equals(status.getClusterName())
                        && result.getObClusterId().equals(status.getClusterId()));
        require(match, ErrorCodes.OB_CLUSTER_TAKEOVER_PRIMARY_FIRST);
    }

    /**
     * Walks every record with the name in the order the manager returns them. Unreachable OCPs and
     * clusters they no longer know are skipped, and the first server matching IP and SQL port
     * wins. If none matches, the result is empty.
     */
    private Optional<ObServerEntity> getObServerEntity0(String clusterName, String svrIp, Integer sqlPort) {
        McObClusterOperationManager mcObClusterOperationManager = getMcObClusterOperationManagerPreferLeader();
        List<McObCluster> mcObClusters = mcObClusterOperationManager.listObClusters(clusterName);
        for (McObCluster mcObCluster : mcObClusters) {
            ObClusterOperationManager obClusterOperationManager =
                    safeExecute(() -> getObClusterOperationManager(mcObCluster.getOcpClusterId())).orElse(null);
            if (obClusterOperationManager == null) {
                log.warn("Failed to build ob cluster operation manager of ocp cluster {}",
                        mcObCluster.getOcpClusterId());
                continue;
            }
            ObClusterEntity clusterEntity = obClusterOperationManager
                    .getObClusterEntity(mcObCluster.getOcpObClusterId()).orElse(null);
            if (clusterEntity == null) {
                log.warn("Can not find ob cluster entity in ocp cluster {}", mcObCluster.getOcpClusterId());
                continue;
            }
            Optional<ObServerEntity> result = clusterEntity.getServers().stream()
                    .filter(server -> server.getIp().equals(svrIp) && server.getSqlPort().equals(sqlPort))
                    .findFirst()
                    .map(server -> {
                        server.setCluster(clusterEntity);
                        return server;
                    });
            if (result.isPresent()) {
                return result;
            }
        }
        return Optional.empty();
    }

    /**
     * Handles a name registered by exactly two primaries. Each primary is asked about the other in
     * turn, so whichever side sees its peer as a disabled standby retires that peer. Any other
     * count, including one or three, only logs a warning.
     */
    public void processDualPrimaryClustersMultiMode(String clusterName) {
        McObClusterOperationManager mcObClusterOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObClusterOperationManager();
        List<McObCluster> mcObClusters = mcObClusterOperationManager
                .listObClusters(clusterName, ObClusterType.PRIMARY);
        if (mcObClusters.size() != 2) {
            ClusterSyncStatus.SyncCluster.warn(
                    "Not a dual primary cluster, found {}. {}.", mcObClusters.size());
            return;
        }
        McObCluster mcObCluster1 = mcObClusters.get(0);
        McObCluster mcObCluster2 = mcObClusters.get(1);

        // Both directions always run. The second call uses the records loaded above, even if the
        // first call has already deleted one of them.
        processMultiClusterConnection(clusterName, mcObCluster1, mcObCluster2);
        processMultiClusterConnection(clusterName, mcObCluster2, mcObCluster1);
    }

    /**
     * Opens the given primary and passes its standby status list on for the other primary. Any
     * failure, including the deletion in processMcObClusterStandbyStatus, is logged here and not
     * rethrown.
     */
    private void processMultiClusterConnection(String clusterName,
                                               McObCluster primaryCluster, McObCluster otherPrimaryCluster) {
        try {
            ObOperator obOperator =
                    mcObClusterOperatorFactory.createObOperator(clusterName, primaryCluster.getObClusterId());
            ClusterOperator clusterOperator = obOperator.cluster();
            List<ObStandbyStatus> obStandbyStatusList = clusterOperator.listObStandbyStatus();
            processMcObClusterStandbyStatus(obStandbyStatusList, otherPrimaryCluster);
        } catch (Exception ex) {
            ClusterSyncStatus.SyncCluster.warn(
                    "Failed to connect to cluster or update status, primaryClusterId={}, "
                            + "primaryObClusterId={}, exception={}",
                    primaryCluster.getOcpClusterId(), primaryCluster.getObClusterId(), ex);
        }
    }

    /**
     * Acts only when this primary reports the other primary's obClusterId with cluster status
     * DISABLED. In that case it marks the other cluster ABANDONED with sync status DISABLED on its
     * own OCP, unless that OCP already shows DISABLED_WITH_READ_ONLY. It then deletes the other
     * cluster's record from the leader. The remote update runs inside its own try block, so the
     * record is deleted even when the update fails.
     */
    private void processMcObClusterStandbyStatus(List<ObStandbyStatus> obStandbyStatusList,
                                                 McObCluster otherPrimaryCluster) {
        if (CollectionUtils.isEmpty(obStandbyStatusList)) {
            return;
        }
        Optional<ObStandbyStatus> filteredStandbyStatusOpt = obStandbyStatusList.stream()
                .filter(obStandbyStatus -> "DISABLED".equals(obStandbyStatus.getClusterStatus())
                        && otherPrimaryCluster.getObClusterId().equals(obStandbyStatus.getClusterId())).findFirst();
        if (!filteredStandbyStatusOpt.isPresent()) {
            return;
        }

        try {
            ObClusterOperationManager obClusterOperationManager = OcpMultiClusterOperationManagers
                    .getObClusterOperationManager(otherPrimaryCluster.getOcpClusterId());
            Long ocpObClusterId = otherPrimaryCluster.getOcpObClusterId();
            Optional<ObClusterOverview> obClusterOverviewOptional =
                    obClusterOperationManager.getObClusterOverview(ocpObClusterId);
            // A cluster its OCP no longer knows is only logged, but its record is still deleted
            // below.
            if (!obClusterOverviewOptional.isPresent()) {
                ClusterSyncStatus.SyncCluster.warn(
                        "OCP cluster overview not found, ocpClusterId: {}, name: {}",
                        ocpObClusterId, otherPrimaryCluster.getObClusterName());
            } else if (!ObSyncStatus.DISABLED_WITH_READ_ONLY.equals(obClusterOverviewOptional.get().getSyncStatus())) {
                obClusterOperationManager.updateCluster(ocpObClusterId, ObClusterStatus.ABANDONED);
                obClusterOperationManager.updateClusterSyncStatus(ocpObClusterId, ObSyncStatus.DISABLED);
                ClusterSyncStatus.SyncCluster.info(
                        "Updated status and sync status for cluster, clusterId: {}, "
                                + "name: {} has been marked as abandoned and disabled.",
                        ocpObClusterId, otherPrimaryCluster.getObClusterName());
            }
        } catch (Exception e) {
            ClusterSyncStatus.SyncCluster.warn(
                    "Failed to connect or update remote OCP cluster status, ocpClusterId: {}, name: {}, errMsg: {}",
                    otherPrimaryCluster.getOcpClusterId(), otherPrimaryCluster.getObClusterName(),
                    e.getMessage(), e);
        }

        // Outside the try block, so a failing delete propagates to processMultiClusterConnection,
        // which logs it.
        McObClusterOperationManager mcObClusterOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObClusterOperationManager();
        mcObClusterOperationManager.deleteObCluster(
                otherPrimaryCluster.getObClusterName(), otherPrimaryCluster.getObClusterId());
        ClusterSyncStatus.SyncCluster.info(
                "Successfully deleted McObCluster main record, clusterName: {}, clusterId: {}",
                otherPrimaryCluster.getObClusterName(), otherPrimaryCluster.getObClusterId());
    }
}
