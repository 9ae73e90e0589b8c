/*
 * Resolves the password of the proxyro user that obproxy uses to reach observer, for cluster
 * creation and for the takeover precheck. In both flows a standby cluster reuses the password
 * stored for that cluster name, from the multi-cluster adapter or the credential service. For
 * creation, 4.x observers take the password the user gave or a random one, while older ones reuse
 * the proxyro password of a linked pre-4 obproxy or fall back to the decrypted default from
 * PropertyManager. For takeover, an explicit password wins; otherwise it connects as the sys
 * tenant super user and reads the password from the cluster's OCP config.
 */
package com.veldevel.ocp.obops.internal.cluster.helper;

import com.google.common.collect.Lists;
import com.veldevel.ocp.common.encrypt.Encryptors;
import com.veldevel.ocp.common.util.PasswordUtils;
import com.veldevel.ocp.compute.vpc.VpcService;
import com.veldevel.ocp.compute.vpc.model.Vpc;
import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.mc.operation.model.McObproxyClusterKey;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.obops.cluster.McObClusterAdapter;
import com.veldevel.ocp.obops.cluster.param.CreateObClusterParam;
import com.veldevel.ocp.obops.cluster.param.TakeOverClusterPreCheckParam;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.connector.ConnectionMode;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.ObOperators;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.obproxy.ObproxyDaoManager;
import com.veldevel.ocp.service.obproxy.ObproxyOperationHelper;
import com.veldevel.ocp.service.obproxy.ObproxySysUserService;

import jakarta.annotation.Resource;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ObProxyroPasswordHandler {

    @Resource
    private ObproxySysUserService obproxySysUserService;
    @Resource
    private PropertyManager propertyManager;
    @Resource
    private ObproxyDaoManager obproxyDaoManager;
    @Resource
    private OcpClusterProperty ocpClusterProperty;
    @Resource
    private McObClusterAdapter mcObClusterAdapter;
    @Resource
    private CredentialService credentialService;
    @Resource
    private VpcService vpcService;

    /**
     * Obtain the password used by obproxy between 4.x and observer
     */
    public String getOrGenerateProxyroPasswd(CreateObClusterParam param) {
        // Standby clusters return before the version or linked obproxies are looked at.
        if (ObClusterType.STANDBY.equals(param.getType())) {
            return findProxyroPasswdForStandby(param.getName());
        }
        String proxyroPasswd;
        // The id list is only used in the pre-4 branch below.
        List<Long> obproxyClusterIds = getLinkedObProxyIdList(param);
        String fullVersion = param.getFullVersion();
        boolean afterOb4 = ObSdkUtils.versionAfter(fullVersion, "4.0.0.0");
        // observer 4.x use the password specified by user or a random password
        if (afterOb4) {
            // Only null triggers a random password; an empty user-supplied password is kept as
            // given.
            proxyroPasswd = param.getObproxyUserPassword() != null ?
                    param.getObproxyUserPassword(): PasswordUtils.generateRandomPasswordWithoutQuote();
        } else {
            //For observer 3x, if obproxy is included, use the password of obproxy 3x
            //If it is not included, use the proxyro user default public password
            if (CollectionUtils.isNotEmpty(obproxyClusterIds) && param.getObproxyUserName() != null) {
                List<ObproxyClusterEntity> clusters = obproxyClusterIds.stream()
                        .map(obproxyDaoManager::nullSafeGetCluster)
                        .toList();
                // Keeps obproxy clusters that ObproxyOperationHelper does not class as 4.x or
                // later.
                List<ObproxyClusterEntity> before4List = clusters.stream().filter(c -> !ObproxyOperationHelper.isAfterObProxy4(c))
                        .collect(Collectors.toList());
                // When every linked obproxy is 4.x, none holds a reusable password, so the default
                // is used.
                if (CollectionUtils.isEmpty(before4List)) {
                    proxyroPasswd = Encryptors.ocpLegacy().decrypt(propertyManager.getObProxyReadonlyDefaultPassword());
                } else {
                    // With several pre-4 obproxies, only the first one's proxyro user is
                    // consulted.
                    proxyroPasswd = obproxySysUserService.findObproxySysUser(before4List.get(0).getId(), "proxyro").getPassword();
                }
            } else {
                proxyroPasswd = Encryptors.ocpLegacy().decrypt(propertyManager.getObProxyReadonlyDefaultPassword());
            }
        }
        return proxyroPasswd;
    }

    private List<Long> getLinkedObProxyIdList(CreateObClusterParam param) {
        // In multi-cluster mode keys carry an OCP cluster id, and only those of the current
        // cluster are kept; e.g. keys (ocp 1, proxy 10) and (ocp 2, proxy 20) with current cluster
        // 1 give [10].
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            Long currentOcpClusterId = mcObClusterAdapter.getCurrentOcpCluster().getId();
            List<McObproxyClusterKey> obproxyClusterKeys = param.getObproxyClusterKeyList();
            return CollectionUtils.isNotEmpty(obproxyClusterKeys) ?
                    obproxyClusterKeys.stream()
                            .filter(key -> currentOcpClusterId.equals(key.getOcpClusterId()))
                            .map(McObproxyClusterKey::getObproxyClusterId)
                            .toList() :
                    Lists.newArrayList();
        } else {
            // May be null; the caller's isNotEmpty check handles that.
            return param.getObproxyClusterIds();
        }
    }

    /**
     * Obtain the password used by obproxy between 4.x and observer
     */
    public String getProxyroPasswd(TakeOverClusterPreCheckParam param, String clusterName, ObClusterType clusterType) {
        // An explicit password is returned even for a standby cluster.
        if (param.getProxyroPassword() != null) {
            return param.getProxyroPassword();
        }
        if (ObClusterType.STANDBY.equals(clusterType)) {
            return findProxyroPasswdForStandby(clusterName);
        }
        // Opens a connection to the cluster being taken over with the sys tenant root credentials
        // from the request.
        ConnectProperties connectProperties = buildConnectProperties(param);
        ObOperator ob = ObOperators.newObOperator(connectProperties);
        String password = ob.ocpConfig().getProxyroPasswd();
        String obVersion = ob.cluster().getObVersion();
        if (password == null && ObSdkUtils.versionBefore(obVersion, "4.0.0.0")) {
            password = Encryptors.ocpLegacy().decrypt(propertyManager.getObProxyReadonlyDefaultPassword());
        }
        return password;
    }

    private String findProxyroPasswdForStandby(String clusterName) {
        String proxyroPasswd;
        // Looks up the password stored for this cluster name and the proxyro user, through the
        // adapter in multi-cluster mode and through the credential service otherwise.
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            proxyroPasswd = mcObClusterAdapter.getPrimaryClusterSysPassword(clusterName, "proxyro");
        } else {
            proxyroPasswd = credentialService.acquireObPassword(clusterName, "sys", "proxyro");
        }
        return proxyroPasswd;
    }

    private ConnectProperties buildConnectProperties(final TakeOverClusterPreCheckParam body) {
        Long vpcId = body.getVpcId();
        // A VPC name, when given, overrides vpcId, and the VPC it names must pass
        // checkLegalVpcMode.
        if (StringUtils.isNotEmpty(body.getVpcName())) {
            Vpc vpc = vpcService.nullSafeGetVpcByName(body.getVpcName());
            vpcService.checkLegalVpcMode(vpc.getId());
            vpcId = vpc.getId();
        }
        // Always connects to the sys tenant as the MySQL-mode super user using the given root sys
        // password.
        return ConnectProperties.builder()
                .connectionMode(ConnectionMode.fromValue(body.getConnectionMode()))
                .address(body.getAddress())
                .port(body.getPort())
                .clusterName(body.getClusterName())
                .obClusterId(body.getObClusterId())
                .vpcId(vpcId)
                .tenantName("sys")
                .username(TenantMode.MYSQL.getSuperUser())
                .password(body.getRootSysPassword())
                .build();
    }

}
