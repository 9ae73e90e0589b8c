/*
 * Runs tenant actions against the OB cluster itself rather than the metadb: dropping a tenant,
 * importing spatial reference data and setting the time zone variable. Each call gets its accessor
 * or operator from a factory keyed by cluster or tenant id. prepareTenant bundles the last two
 * into a task for the task engine. It reads the tenant from the metadb first, so an unknown id
 * fails before anything is submitted.
 */
package com.veldevel.ocp.obops.internal.tenant;

import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.obops.internal.tenant.task.ImportTenantSrsInfoTask;
import com.veldevel.ocp.obops.internal.tenant.task.SetTenantTimeZoneTask;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.TenantOperationService;
import com.veldevel.ocp.obsdk.accessor.variable.model.SetVariableInput;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class TenantOperationServiceImpl implements TenantOperationService {

    @Autowired
    private TenantDaoManager tenantDaoManager;

    @Autowired
    private UserObOperatorFactory userObOperatorFactory;

    @Autowired
    private ObAccessorFactory obAccessorFactory;

    @Autowired
    private TaskInstanceManager taskInstanceManager;

    /**
     * Submits the task that readies a new tenant: its time zone (when given) and the spatial
     * reference systems of a MySQL tenant.
     */
    public TaskInstance prepareTenant(Long tenantId, PrepareTenantParam param) {
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        // A null param is treated as no time zone, and that null still goes into the context under
        // TIME_ZONE.
        String timeZone = param == null ? null : param.getTimeZone();
        Context context = new Context();
        context.put(ContextKey.CLUSTER_ID, tenant.getClusterId());
        context.put(ContextKey.TENANT_ID, tenant.getId());
        context.put(ContextKey.TENANT_NAME, tenant.getName());
        context.put(ContextKey.TIME_ZONE, timeZone);
        // Each step is added only when its condition holds. With a time zone such as "+08:00" on a
        // MySQL tenant, both steps are added, time zone first; with neither condition, neither
        // step is added.
        TemplateBuilder builder = new TemplateBuilder().name("Prepare tenant")
                .andThen(new SetTenantTimeZoneTask(), StringUtils.isNotEmpty(timeZone))
                .andThen(new ImportTenantSrsInfoTask(), TenantMode.MYSQL.equals(tenant.getMode()));
        TaskInstance task = taskInstanceManager.submitManualTask(builder.build(), context);
        log.info("Submitted prepare task {} of tenant {}", task.getId(), tenant.getName());
        return task;
    }

    @Override
    public void deleteObTenant(Long clusterId, String tenantName) {
        log.info("Drop tenant {} of cluster {}", tenantName, clusterId);
        // Drops the tenant by name in the cluster; this method leaves the metadb row alone.
        userObOperatorFactory.createTenantOperator(clusterId).deleteTenant(tenantName);
    }

    @Override
    public void importSrsInfo(ObTenantEntity tenant) {
        // Any mode other than MYSQL makes this a logged no-op, so the method can be called on any
        // tenant.
        if (!TenantMode.MYSQL.equals(tenant.getMode())) {
            log.info("Tenant {} is not a MySQL tenant, no srs info to import", tenant.getName());
            return;
        }
        obAccessorFactory.createObAccessor(tenant.getId()).object().importSrsInfo();
        log.info("Imported srs info of tenant {}", tenant.getName());
    }

    @Override
    public void setTimeZone(Long tenantId, String timeZone) {
        // Sets the tenant's time_zone system variable with a string-typed value, so the text is
        // passed as given, for example "+08:00".
        obAccessorFactory.createObAccessor(tenantId).variable().setVariables(List.of(SetVariableInput.builder()
                .name("time_zone").value(timeZone).type(SetVariableInput.ValueType.STRING).build()));
        log.info("Set time zone of tenant {} to {}", tenantId, timeZone);
    }
}
