/*
 * Creates consumer groups and resource plans inside a tenant through the resource accessor, which
 * ObAccessorFactory builds from the tenant id. Each method checks the name, creates the group or
 * plan, and then adds its members one call at a time: user mappings for a group, directives for a
 * plan. Nothing is rolled back, so if a later call throws, the group or plan and any members added
 * so far stay in the tenant.
 */
package com.veldevel.ocp.obops.resource;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.resource.model.ResourcePlanDirectiveConfig;
import com.veldevel.ocp.obops.resource.param.CreateConsumerGroupParam;
import com.veldevel.ocp.obops.resource.param.CreateResourcePlanParam;
import com.veldevel.ocp.obops.resource.param.ResourcePlanDirectiveParam;
import com.veldevel.ocp.obsdk.accessor.ResourceAccessor;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** The resource manager of a tenant: consumer groups, their user mappings and resource plans. */
@Slf4j
@Service
public class TenantResourceService {

    /**
     * Builds a fresh OB accessor for each tenant id. Both methods ask it for the tenant's resource
     * accessor.
     */
    @Autowired
    private ObAccessorFactory obAccessorFactory;

    /** Creates the consumer group and maps each listed user to it. */
    public void createConsumerGroup(Long tenantId, CreateConsumerGroupParam param) {
        // A null or blank name is rejected with COMMON_ILLEGAL_ARGUMENT before any accessor is
        // built, so nothing is created in the tenant.
        ExceptionUtils.illegalArgs(StringUtils.isNotBlank(param.getName()), ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "name");
        // One accessor serves the create call and every mapping call that follows.
        ResourceAccessor resource = obAccessorFactory.createObAccessor(tenantId).resource();
        resource.createConsumerGroup(param.getName(), param.getDescription());
        // With a null or empty user list the group is created without any mappings.
        if (param.getUserMappings() != null) {
            // Each user gets its own mapping call, in list order. If one call fails, the remaining
            // users are not mapped.
            param.getUserMappings().forEach(user -> resource.setConsumerGroupMapping(user, param.getName()));
        }
        log.info("created consumer group {} for users {} in tenant {}", param.getName(), param.getUserMappings(), tenantId);
    }

    /** Creates the plan and one directive per consumer group (CPU share and limit in percent). */
    public void createResourcePlan(Long tenantId, CreateResourcePlanParam param) {
        ExceptionUtils.illegalArgs(StringUtils.isNotBlank(param.getName()), ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "name");
        ResourceAccessor resource = obAccessorFactory.createObAccessor(tenantId).resource();
        // The plan is created first, because each directive below refers to it by name.
        resource.createPlan(param.getName(), param.getDescription());
        // A null directive list leaves the new plan with no directives.
        if (param.getDirectives() != null) {
            for (ResourcePlanDirectiveParam directive : param.getDirectives()) {
                // A directive without a config is still created, with both CPU values passed as
                // null.
                ResourcePlanDirectiveConfig config = directive.getDirectiveConfig();
                // One create call for each directive entry. Two entries for the same consumer
                // group produce two calls.
                resource.createPlanDirective(param.getName(), directive.getConsumerGroupName(),
                        config == null ? null : config.getCpuShare(), config == null ? null : config.getCpuLimit());
            }
        }
        log.info("created resource plan {} in tenant {}", param.getName(), tenantId);
    }
}
