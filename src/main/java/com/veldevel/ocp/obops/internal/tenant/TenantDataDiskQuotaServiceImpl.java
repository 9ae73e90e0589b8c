/*
 * Keeps a stored data disk quota, in bytes, for each tenant and zone, copied from unit specs. It
 * does so only for clusters that pass isApplicable: the version must not be blank, the cluster
 * must not be in ss mode, and versionAfter400 must hold. syncZones writes or removes rows from a
 * zone-to-spec-name map, deleteRemovedZones drops rows for zones the tenant no longer lists, and
 * the other delete methods clear rows by zone or tenant. listQuotaByZone reads the rows back as a
 * zone-to-bytes map. All state lives in the quota repository.
 */
package com.veldevel.ocp.obops.internal.tenant;

import com.veldevel.ocp.core.constant.ob.cluster.ClusterMode;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantZoneUnitQuotaEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObUnitSpecEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantZoneUnitQuotaRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObUnitSpecRepository;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.TenantDataDiskQuotaService;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;

import jakarta.annotation.Resource;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BinaryOperator;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class TenantDataDiskQuotaServiceImpl implements TenantDataDiskQuotaService {

    @Resource
    private TenantDaoManager tenantDaoManager;
    @Resource
    private ObUnitSpecRepository unitSpecRepository;
    @Resource
    private ObTenantZoneUnitQuotaRepository quotaRepository;

    public boolean isApplicable(Long tenantId) {
        // A null id returns false without any tenant lookup.
        if (tenantId == null) {
            return false;
        }
        return isApplicable(tenantDaoManager.nullSafeGetTenant(tenantId).getObCluster());
    }

    @Override
    public boolean isApplicable(ObClusterEntity cluster) {
        if (cluster == null || StringUtils.isBlank(cluster.getObVersion())) {
            return false;
        }
        // Clusters in ss mode are excluded even when their version would pass the check below.
        if (ClusterMode.ssMode(cluster.getClusterMode())) {
            return false;
        }
        return ObSdkUtils.versionAfter400(cluster.getObVersion());
    }

    @Override
    public Map<String, Long> listQuotaByZone(Long tenantId) {
        if (!isApplicable(tenantId)) {
            return Collections.emptyMap();
        }
        // The merge function keeps the larger quota when a zone appears twice, so rows (z1, 10)
        // and (z1, 20) give z1 mapped to 20.
        return quotaRepository.findAllByTenantId(tenantId).stream()
                .collect(Collectors.toMap(
                        ObTenantZoneUnitQuotaEntity::getZoneName, ObTenantZoneUnitQuotaEntity::getDataDiskQuota,
                        BinaryOperator.maxBy(Long::compareTo)));
    }

    @Transactional
    public void syncZones(Long tenantId, Map<String, String> zoneToUnitSpecName) {
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        // The tenant's cluster must pass isApplicable, and a null tenant is rejected, before any
        // row is touched.
        if (!isQuotaApplicable(tenant)) {
            log.info("skip data disk quota snapshot sync, tenantId={}", tenantId);
            return;
        }
        // Applicability is checked first, so the skip message is logged even when the map is
        // empty.
        if (MapUtils.isEmpty(zoneToUnitSpecName)) {
            return;
        }
        for (Map.Entry<String, String> entry : zoneToUnitSpecName.entrySet()) {
            String zoneName = entry.getKey();
            String unitSpecName = entry.getValue();
            // Entries with a blank zone or spec name are skipped and leave any existing row for
            // that zone as it is.
            if (StringUtils.isBlank(zoneName) || StringUtils.isBlank(unitSpecName)) {
                continue;
            }
            // An unknown spec name throws NotFoundException, so zones after it in the map are not
            // processed.
            ObUnitSpecEntity spec = unitSpecRepository.findByName(unitSpecName)
                    .orElseThrow(() -> ExceptionUtils.newException(NotFoundException.class,
                            ErrorCodes.OB_TENANT_UNIT_SPEC_NAME_NOT_FOUND, unitSpecName));
            if (spec.getDataDiskQuota() == null) {
                // Unit spec without data disk quota; remove stale row if present.
                quotaRepository.deleteByTenantIdAndZoneName(tenantId, zoneName);
                continue;
            }
            // A spec with a quota either updates the zone's row or creates one.
            upsert(tenantId, zoneName, spec.getDataDiskQuota());
        }
    }

    /**
     * Runs without an applicability check and deletes every row whose zone is not in the tenant's
     * zone list; for example, list [z1] with rows z1 and z2 deletes only z2.
     */
    @Transactional
    public void deleteRemovedZones(Long tenantId) {
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        List<String> currentZones = tenant.getZoneList();
        // A null zone list counts as empty, so every row of the tenant is deleted.
        if (currentZones == null) {
            currentZones = Collections.emptyList();
        }
        for (ObTenantZoneUnitQuotaEntity row : quotaRepository.findAllByTenantId(tenantId)) {
            if (!currentZones.contains(row.getZoneName())) {
                quotaRepository.deleteByTenantIdAndZoneName(tenantId, row.getZoneName());
            }
        }
    }

    /**
     * Runs without an applicability check; blank names are skipped and the rest are deleted one by
     * one.
     */
    @Transactional
    public void deleteZones(Long tenantId, Collection<String> zoneNames) {
        if (CollectionUtils.isEmpty(zoneNames)) {
            return;
        }
        for (String zoneName : zoneNames) {
            if (StringUtils.isNotBlank(zoneName)) {
                quotaRepository.deleteByTenantIdAndZoneName(tenantId, zoneName);
            }
        }
    }

    @Override
    public void deleteByTenantId(Long tenantId) {
        quotaRepository.deleteByTenantId(tenantId);
    }

    @Override
    public void deleteByTenantIds(Collection<Long> tenantIds) {
        // A null or empty collection returns before any repository call.
        if (CollectionUtils.isEmpty(tenantIds)) {
            return;
        }
        quotaRepository.deleteByTenantIdIn(tenantIds);
    }

    /**
     * Updates the existing row for the tenant and zone in place, or builds a new one holding just
     * those keys, then sets the quota and saves it in either case.
     */
    private void upsert(Long tenantId, String zoneName, Long quotaByte) {
        ObTenantZoneUnitQuotaEntity entity = quotaRepository.findByTenantIdAndZoneName(tenantId, zoneName)
                .orElseGet(() -> ObTenantZoneUnitQuotaEntity.builder()
                        .tenantId(tenantId)
                        .zoneName(zoneName)
                        .build());
        entity.setDataDiskQuota(quotaByte);
        quotaRepository.save(entity);
    }

    private boolean isQuotaApplicable(ObTenantEntity tenant) {
        // A null tenant returns false instead of failing on getObCluster.
        return tenant != null && isApplicable(tenant.getObCluster());
    }
}
