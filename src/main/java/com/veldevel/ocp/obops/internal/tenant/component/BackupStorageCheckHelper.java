/*
 * Provides shared checks for backup storage checkers. It finds which non-offline hosts of a
 * cluster fail a storage access test supplied by the caller. It also decides whether a tenant's
 * backup reaches past its log streams' latest begin point, and compares the tenant identity
 * recorded in the backup with the tenant's metadata. The host checks run in parallel. The other
 * two checks catch every exception and answer false, so callers record a failed check instead of
 * getting an error.
 */
package com.veldevel.ocp.obops.internal.tenant.component;

import com.veldevel.backup.core.data.model.TenantBackupFormatInfo;
import com.veldevel.ocp.common.lang.function.TripleFunction;
import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.compute.host.HostServiceManager;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.i18n.ErrorCode;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obops.tenant.model.BackupConfig;
import com.veldevel.ocp.obops.tenant.param.TestBackupStorageConfigResult;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import jakarta.annotation.Resource;

import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.compress.utils.Lists;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class BackupStorageCheckHelper {

    @Resource
    private HostServiceManager hostServiceManager;
    @Resource
    private SystemObOperatorFactory obOperatorFactory;
    @Resource
    private TenantBackupHelper tenantBackupHelper;
    @Resource
    private I18nService i18nService;

    /**
     * Runs in two phases. The first builds the host list and the per-host run user sequentially,
     * skipping OFFLINE hosts, so those hosts never show up as failures. The second applies the
     * checker to each host in parallel. It returns the inner IPs of hosts whose checker answered
     * false, in no fixed order. A cluster with no servers gives an empty list.
     */
    public List<String> checkStorageVisitable(ObClusterEntity cluster, BackupConfig backupConfig,
            TripleFunction<HostEntity, String, BackupConfig, Boolean> checker) {
        List<HostEntity> hostList = Lists.newArrayList();
        // Filled completely before the parallel stream starts and only read inside it, so a plain
        // HashMap is enough here.
        Map<Long, String> hostIdRunUserMap = new HashMap<>();
        for (ObServerEntity server : cluster.getServers()) {
            HostEntity host = hostServiceManager.nullSafeGet(server.getHostId());
            if (!HostStatus.OFFLINE.equals(host.getStatus())) {
                hostList.add(host);
                hostIdRunUserMap.put(host.getId(), server.getRunUser());
            }
        }
        // hosts are checked in parallel, so the result list must be thread safe
        List<String> failedIpList = Collections.synchronizedList(Lists.newArrayList());
        hostList.parallelStream().forEach(host -> {
            boolean pass = checker.apply(host, hostIdRunUserMap.get(host.getId()), backupConfig);
            if (!pass) {
                failedIpList.add(host.getInnerIpAddress());
            }
        });
        return failedIpList;
    }

    /**
     * Answers true only when the latest log stream begin time is strictly earlier than the
     * tenant's max recoverable time from the backup. A missing recoverable time, or an exception
     * from either lookup, gives false.
     */
    public Boolean checkBackupCompletable(ObTenantEntity tenant, BackupConfig backupConfig, Long clusterId) {
        try {
            OffsetDateTime maxRecoverableTime =
                    tenantBackupHelper.getTenantMaxRecoverableTime(tenant.getId(), backupConfig, clusterId)
                            .orElse(null);
            if (maxRecoverableTime == null) {
                log.warn("Failed to get max recoverable time of tenant {}", tenant.getName());
                return false;
            }
            TenantOperator tenantOperator = this.obOperatorFactory.createTenantOperator(tenant.getClusterId());
            Long maxBeginLsn = tenantOperator.getLsMaxBeginLsnTime(tenant.getObTenantId());
            // The raw value is divided by 1000 before being read as epoch microseconds, so it is
            // taken to be in nanoseconds. For example, 1_700_000_000_000_000_000 becomes
            // 1_700_000_000_000_000 µs. A null value throws on unboxing and ends up as false
            // through the catch.
            return TimeUtils.ofEpochMicro(maxBeginLsn / 1000).isBefore(maxRecoverableTime);
        } catch (Exception ex) {
            log.warn("Failed to check backup completable of tenant {}", tenant.getName(), ex);
            return false;
        }
    }

    /**
     * Requires the OB tenant id to match. Cluster id and cluster name are compared only when the
     * tenant has its cluster loaded; otherwise the cluster part counts as matching. Any exception,
     * such as unreadable backup info, yields false.
     */
    public Boolean tryCheckBackupValid(ObTenantEntity tenant, BackupConfig backupConfig) {
        try {
            TenantBackupFormatInfo tenantInfoFromBackup =
                    tenantBackupHelper.getTenantInfoFromBackup(tenant.getId(), backupConfig);
            log.info("Tenant info from backup: {}", tenantInfoFromBackup);
            log.info("Tenant info from ocp: {}", tenant);
            boolean isTenantMessageSame = tenant.getObTenantId().equals(tenantInfoFromBackup.getObTenantId());
            boolean isClusterMessageSame = true;
            if (tenant.getObCluster() != null) {
                ObClusterEntity cluster = tenant.getObCluster();
                isClusterMessageSame = cluster.getObClusterId().equals(tenantInfoFromBackup.getObClusterId())
                        && cluster.getName().equals(tenantInfoFromBackup.getClusterName());
            }
            return isTenantMessageSame && isClusterMessageSame;
        } catch (Exception ex) {
            log.warn("Failed to check backup valid of tenant {}", tenant.getName(), ex);
            return false;
        }
    }

    public void addInvalidMsg(TestBackupStorageConfigResult result, ErrorCode errorCode, Object... args) {
        // The same args fill the localized message and are also kept raw on the result entry.
        result.addInvalidResult(errorCode, i18nService.i18n(errorCode.getKey(), args), args);
    }

}
