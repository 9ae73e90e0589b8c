package com.veldevel.ocp.service.task.business.mc.operation.ob;

import com.veldevel.ocp.core.constant.ob.tenant.ServiceNameStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.operation.McObTenantOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObTenant;
import com.veldevel.ocp.core.mc.operation.model.McTenantKey;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.internal.util.JsonUtils;
import com.veldevel.ocp.ha.mc.McObClusterOperatorFactory;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.service.task.util.Beans;

/**
 * A tenant of any platform cluster named by a McTenantKey (JSON, the branch element of a key list):
 * its mc record, its cluster, and the service name kept in both the mc record and, for a tenant of
 * this platform cluster, the metadb.
 */
final class McTenantServiceNames {

    final McTenantKey key;
    final McObTenant tenant;
    final McObTenantOperationManager manager = OcpMultiClusterOperationManagers.getLeaderMcObTenantOperationManager();

    McTenantServiceNames(Context ctx, ContextKey listKey) {
        key = JsonUtils.fromJson(ContextUtils.get(ctx, listKey, listKey), McTenantKey.class);
        tenant = manager.getMcObTenant(key.getOcpClusterId(), key.getTenantId());
        ExceptionUtils.notFound(tenant != null, ErrorCodes.OB_TENANT_ID_NOT_FOUND, key.getTenantId());
    }

    TenantOperator tenantOperator() {
        return BeanUtils.getBean(McObClusterOperatorFactory.class).createObOperator(tenant.getClusterName()).tenant();
    }

    void update(String serviceName, ServiceNameStatus status) {
        manager.updateServiceName(key.getOcpClusterId(), key.getTenantId(), serviceName, status);
        if (key.getOcpClusterId().equals(Beans.ocpClusterManager().getCurrentOcpClusterId())) {
            Beans.tenantDaoManager().updateServiceName(key.getTenantId(), serviceName, status);
        }
    }
}
