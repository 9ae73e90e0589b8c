/*
 * Checks whether a cluster and its tenants can be reached over direct connections, and builds a
 * diagnosis for each attempt that fails. tryConnect starts asynchronous attempts on the
 * observerOpsExecutor pool: one for the system user, one for the sys tenant and one for each other
 * tenant, each wrapped by the shared AuthDecorator. Each attempt catches exceptions raised while
 * building properties or connecting and returns them as a failed TenantConnectResult. Its
 * diagnosis holds the connect properties found in the cause chain, the root cause message and a
 * reason matched from that message.
 */
package com.veldevel.ocp.obops.internal.diag;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.thread.decorator.AuthDecorator;
import com.veldevel.ocp.obops.diag.ObDiagnoseService;
import com.veldevel.ocp.obops.diag.model.ClusterConnectResult;
import com.veldevel.ocp.obops.diag.model.TenantConnectDiagnosis;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.connector.ConnectionMode;
import com.veldevel.ocp.obsdk.connector.ObConnectors;
import com.veldevel.ocp.obsdk.exception.ConnectorInitFailedException;
import com.veldevel.ocp.service.ob.obsdk.factory.ConnectPropertiesBuilder;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ObDiagnoseServiceImpl implements ObDiagnoseService {

    @Autowired
    private TenantDaoManager tenantDaoManager;

    @Autowired
    private SystemObOperatorFactory systemObOperatorFactory;

    @Autowired
    private ConnectPropertiesBuilder connectPropertiesBuilder;

    @Autowired
    @Qualifier("observerOpsExecutor")
    private ThreadPoolTaskExecutor observerOpsExecutor;

    /**
     * A single decorator instance wraps every task this bean submits, on every thread.
     */
    private final AuthDecorator authDecorator = new AuthDecorator();

    /**
     * Returns the system result plus a tenant list with the sys tenant first and the other tenants
     * after it in HashMap iteration order, not in the order listTenant returned them.
     */
    public ClusterConnectResult tryConnect(Long clusterId) {
        ObTenantEntity sysTenant = tenantDaoManager.getSysTenant(clusterId);
        // All futures are started before any join, so the per-tenant attempts run alongside the
        // two sys checks instead of after them.
        CompletableFuture<ClusterConnectResult.TenantConnectResult> systemConnectFuture =
                CompletableFuture.supplyAsync(decorated(() -> trySystemConnectCluster(clusterId)), observerOpsExecutor);
        CompletableFuture<ClusterConnectResult.TenantConnectResult> sysTenantConnectFuture =
                CompletableFuture.supplyAsync(decorated(() -> tryConnectTenant(sysTenant.getId())), observerOpsExecutor);
        List<ObTenantEntity> tenantEntities = tenantDaoManager.listTenant(clusterId);
        Map<Long, CompletableFuture<ClusterConnectResult.TenantConnectResult>> tenantFutureMap = new HashMap<>();
        for (ObTenantEntity tenantEntity : tenantEntities) {
            // The sys tenant is skipped because sysTenantConnectFuture already covers it; without
            // this check it would be tried and listed twice.
            if (StringUtils.equals(tenantEntity.getName(), "sys")) {
                continue;
            }
            CompletableFuture<ClusterConnectResult.TenantConnectResult> tenantConnectFuture =
                    CompletableFuture.supplyAsync(decorated(() -> tryConnectTenant(tenantEntity.getId())), observerOpsExecutor);
            tenantFutureMap.put(tenantEntity.getId(), tenantConnectFuture);
        }
        ClusterConnectResult.TenantConnectResult systemConnectResult = systemConnectFuture.join();
        ClusterConnectResult.TenantConnectResult sysTenantConnectResult = sysTenantConnectFuture.join();
        // If both the system user and the sys tenant fail, the result holds only the sys tenant
        // entry. Tenant futures already submitted are left running and their results are dropped.
        if (!systemConnectResult.isSuccessful() && !sysTenantConnectResult.isSuccessful()) {
            return new ClusterConnectResult(
                    clusterId,
                    systemConnectResult,
                    Collections.singletonList(sysTenantConnectResult));
        }
        // Waits for every tenant attempt before collecting, so the joins in the loop below return
        // at once.
        CompletableFuture.allOf(tenantFutureMap.values().toArray(new CompletableFuture[0])).join();
        // Capacity is the full tenant count, which is the sys entry plus every non-sys tenant.
        List<ClusterConnectResult.TenantConnectResult> tenantConnectResults = new ArrayList<>(tenantEntities.size());
        tenantConnectResults.add(sysTenantConnectResult);
        for (CompletableFuture<ClusterConnectResult.TenantConnectResult> tenantConnectFuture : tenantFutureMap.values()) {
            ClusterConnectResult.TenantConnectResult tenantConnectResult = tenantConnectFuture.join();
            tenantConnectResults.add(tenantConnectResult);
        }
        return new ClusterConnectResult(
                clusterId,
                systemConnectResult,
                tenantConnectResults);
    }

    public ClusterConnectResult.TenantConnectResult trySystemConnectCluster(Long clusterId) {
        // This lookup sits outside the try, so a failure here propagates instead of becoming a
        // failed result.
        Long sysTenantId = tenantDaoManager.getSysTenant(clusterId).getId();
        try {
            ConnectProperties connectProperties = buildClusterConnectProperties(clusterId);
            ObConnectors.getObConnector(connectProperties, true);
            return ClusterConnectResult.TenantConnectResult.system().successful(sysTenantId);
        } catch (Exception e) {
            return ClusterConnectResult.TenantConnectResult.system().failed(sysTenantId, diagnose(e));
        }
    }

    /**
     * The result is always typed as user, including when tryConnect uses it for the sys tenant.
     */
    public ClusterConnectResult.TenantConnectResult tryConnectTenant(Long tenantId) {
        try {
            ConnectProperties connectProperties = buildTenantConnectProperties(tenantId);
            ObConnectors.getObConnector(connectProperties, true);
            return ClusterConnectResult.TenantConnectResult.user().successful(tenantId);
        } catch (Exception e) {
            return ClusterConnectResult.TenantConnectResult.user().failed(tenantId, diagnose(e));
        }
    }

    private <V> Supplier<V> decorated(Supplier<V> supplier) {
        return authDecorator.decorate(supplier);
    }

    /**
     * Connects as the sys tenant using the user name from systemObOperatorFactory, whereas tenant
     * checks use the super user of the tenant's mode.
     */
    private ConnectProperties buildClusterConnectProperties(Long clusterId) {
        ObTenantEntity sysTenant = tenantDaoManager.getSysTenant(clusterId);
        String dbUser = systemObOperatorFactory.getDbUser();
        ConnectionMode mode = ConnectionMode.DIRECT;
        return connectPropertiesBuilder.buildConnectProperties(sysTenant, dbUser, mode);
    }

    private ConnectProperties buildTenantConnectProperties(Long tenantId) {
        ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        String dbUser = tenantEntity.getMode().getSuperUser();
        ConnectionMode mode = ConnectionMode.DIRECT;
        return connectPropertiesBuilder.buildConnectProperties(tenantEntity, dbUser, mode);
    }

    /**
     * Each of the three parts is optional. Connect info is set only if the cause chain carries
     * properties, and the message and reason are set only when a root cause is returned.
     */
    private TenantConnectDiagnosis diagnose(Exception exception) {
        TenantConnectDiagnosis.TenantConnectDiagnosisBuilder builder = TenantConnectDiagnosis.builder();
        getConnectProperties(exception).ifPresent(connectProperties -> {
            builder.connectInfo(TenantConnectDiagnosis.ConnectInfo.fromConnectProperties(connectProperties));
        });
        Throwable rootCause = ExceptionUtils.getRootCause(exception);
        if (rootCause != null) {
            String message = rootCause.getMessage();
            builder.errorMessage(message);
            findPossibleReason(message).ifPresent(builder::possibleReason);
        }
        return builder.build();
    }

    /**
     * Walks outward-in through the cause chain. The first ConnectorInitFailedException ends the
     * search, even if its properties are null.
     */
    private Optional<ConnectProperties> getConnectProperties(Throwable e) {
        while (e != null) {
            if (e instanceof ConnectorInitFailedException) {
                ConnectProperties connectProperties = ((ConnectorInitFailedException) e).getConnectProperties();
                return Optional.ofNullable(connectProperties);
            }
            e = e.getCause();
        }
        return Optional.empty();
    }

    /**
     * Checks run in order, and the first substring match wins. For example, "Access denied for
     * user 'root'" yields AUTH_FAILED because the longer phrase is tested before plain "Access
     * denied", which alone yields NO_PRIVILEGE.
     */
    private Optional<TenantConnectDiagnosis.PossibleReason> findPossibleReason(String message) {
        if (StringUtils.isEmpty(message)) {
            return Optional.empty();
        }
        if (message.contains("Access denied for user")) {
            return Optional.of(TenantConnectDiagnosis.PossibleReason.AUTH_FAILED);
        } else if (message.contains("Access denied")) {
            return Optional.of(TenantConnectDiagnosis.PossibleReason.NO_PRIVILEGE);
        } else if (message.contains("Connection refused")) {
            return Optional.of(TenantConnectDiagnosis.PossibleReason.NO_SERVER);
        } else if (message.contains("connect timed out")) {
            return Optional.of(TenantConnectDiagnosis.PossibleReason.NO_NETWORK);
        }
        return Optional.empty();
    }

}
