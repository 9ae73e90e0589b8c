/*
 * Lists a tenant's materialized views and their refresh records by resolving the tenant to its
 * cluster, building a cluster-level MView operator and querying with the tenant's in-cluster id.
 * Both methods follow the same steps: load the tenant, check the cluster version against
 * MIN_OB_VERSION, then delegate to the operator.
 */
package com.veldevel.ocp.obops.internal.tenant.mview;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.tenant.MViewService;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.operator.MViewOperator;
import com.veldevel.ocp.obsdk.operator.mview.model.ObMView;
import com.veldevel.ocp.obsdk.operator.mview.model.ObMViewRefreshRecord;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import jakarta.annotation.Resource;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
public class MViewServiceImpl implements MViewService {

    /**
     * Lowest cluster version that both listing methods accept; the comparison goes through
     * ObSdkUtils.versionBefore.
     */
    private static final String MIN_OB_VERSION = "4.3.0.0";

    @Resource
    private SystemObOperatorFactory systemObOperatorFactory;

    @Resource
    private TenantDaoManager tenantDaoManager;

    @Override
    public List<ObMView> listMViewsByTenant(Long tenantId) {
        // Loaded by the platform tenant id; the operator is keyed by the owning cluster, while the
        // query uses getObTenantId, the tenant's id inside that cluster.
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        Long clusterId = tenant.getObCluster().getId();
        MViewOperator mViewOperator = systemObOperatorFactory.createMViewOperator(clusterId);
        String obVersion = tenant.getObCluster().getObVersion();
        if (ObSdkUtils.versionBefore(obVersion, MIN_OB_VERSION)) {
            ExceptionUtils.throwException(ErrorCodes.MATERIALIZED_VIEW_NOT_SUPPORTED, obVersion);
        }
        return mViewOperator.listMViews(tenant.getObTenantId());
    }

    @Override
    public List<ObMViewRefreshRecord> listMViewRefreshRecords(Long tenantId, OffsetDateTime startTime,
            OffsetDateTime endTime, boolean onlyTimeout) {
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        Long clusterId = tenant.getObCluster().getId();
        MViewOperator mViewOperator = systemObOperatorFactory.createMViewOperator(clusterId);
        String obVersion = tenant.getObCluster().getObVersion();
        if (ObSdkUtils.versionBefore(obVersion, MIN_OB_VERSION)) {
            ExceptionUtils.throwException(ErrorCodes.MATERIALIZED_VIEW_NOT_SUPPORTED, obVersion);
        }
        // default to the last day when the time range is incomplete
        if (startTime == null || endTime == null) {
            endTime = OffsetDateTime.now();
            startTime = endTime.minusDays(1);
        }

        return mViewOperator.listMViewRefreshRecords(tenant.getObTenantId(), startTime, endTime, onlyTimeout);
    }
}
