/*
 * Lists one page of a tenant's sessions. It first checks that the tenant's cluster can be reached.
 * It then builds a single query condition from the tenant name, filter and page. That condition
 * runs twice against the same source, once for the total count and once for the page rows. The
 * rows are mapped to TenantSession and wrapped with the total.
 */
package com.veldevel.ocp.obops.internal.tenant;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.tenant.ListTenantSessionService;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.model.TenantSession;
import com.veldevel.ocp.obops.tenant.param.QueryTenantSessionParam;
import com.veldevel.ocp.obops.tenant.util.TenantSessionQueryHelper;
import com.veldevel.ocp.obsdk.accessor.SessionAccessor;
import com.veldevel.ocp.obsdk.operator.SessionOperator;
import com.veldevel.ocp.obsdk.operator.session.model.ObSession;
import com.veldevel.ocp.obsdk.operator.session.model.SessionQueryCondition;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import jakarta.annotation.Resource;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ListTenantSessionWithoutTransServiceImpl implements ListTenantSessionService {

    @Resource
    private SystemObOperatorFactory systemObOperatorFactory;
    @Resource
    private ObAccessorFactory obAccessorFactory;
    @Resource
    private TenantDaoManager tenantDaoManager;

    @Override
    public Page<TenantSession> listTenantSession(QueryTenantSessionParam param, Pageable pageable) {
        ObTenantEntity entity = tenantDaoManager.nullSafeGetTenant(param.getTenantId());
        ObClusterStatus status = entity.getObCluster().getStatus();
        // The cluster status must be both connectable and not unavailable, or
        // OB_CLUSTER_CAN_NOT_ACCESS is raised before any query runs.
        ExceptionUtils.require(status.canBeConnected() && !status.isUnavailable(),
                ErrorCodes.OB_CLUSTER_CAN_NOT_ACCESS);
        SessionQueryCondition condition =
                TenantSessionQueryHelper.buildSessionQueryCondition(entity.getName(), param, pageable);
        long totalSize;
        List<ObSession> obSessionList;
        // Clusters before 4.0 are queried through the sys tenant, later ones through the tenant itself
        if (ObSdkUtils.versionBefore(entity.getObCluster().getObVersion(), "4.0.0.0")) {
            // The sys-tenant operator is chosen by cluster id. For example, a version of 3.x takes
            // this branch.
            SessionOperator operator = systemObOperatorFactory.createSessionOperator(entity.getObCluster().getId());
            totalSize = operator.countSession(condition);
            obSessionList = operator.listSession(condition);
        } else {
            // The tenant accessor is chosen by tenant id rather than by cluster id.
            SessionAccessor sessionAccessor = obAccessorFactory.createObAccessor(param.getTenantId()).session();
            totalSize = sessionAccessor.countSession(condition);
            obSessionList = sessionAccessor.listSession(condition);
        }
        List<TenantSession> tenantSessionList = obSessionList.stream()
                .map(TenantSessionQueryHelper::mapToTenantSession)
                .collect(Collectors.toList());
        // The total comes from the count query, not from the list size, so the page reports the
        // full number of matching sessions.
        return new PageImpl<>(tenantSessionList, pageable, totalSize);
    }
}
