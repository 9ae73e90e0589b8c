/*
 * At startup, during an upgrade that crosses version 4.3.0, creates a consumer group and a
 * resource plan for the monitor account in qualifying tenants. The PostConstruct method checks the
 * bootstrap progress, walks all tenants, and for each qualifying one calls
 * createConsumerGroupForUser and then createResourcePlanForUser. Both build params and hand them
 * to the tenant resource service, with buildDirectiveConfig supplying the plan's CPU settings. Any
 * exception is logged and swallowed, so bean creation does not fail.
 */
package com.veldevel.ocp.obops.internal.resource;

import com.veldevel.ocp.bootstrap.core.Action;
import com.veldevel.ocp.bootstrap.progress.Progress;
import com.veldevel.ocp.common.version.Version;
import com.veldevel.ocp.obops.resource.DefaultUserResourceManagerService;
import com.veldevel.ocp.obops.resource.TenantResourceService;
import com.veldevel.ocp.obops.resource.model.ResourcePlanDirectiveConfig;
import com.veldevel.ocp.obops.resource.param.CreateConsumerGroupParam;
import com.veldevel.ocp.obops.resource.param.CreateResourcePlanParam;
import com.veldevel.ocp.obops.resource.param.ResourcePlanDirectiveParam;
import com.veldevel.ocp.obops.tenant.TenantService;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.obsdk.accessor.ObAccessor;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;

import jakarta.annotation.PostConstruct;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class DefaultUserResourceManagerServiceImpl implements DefaultUserResourceManagerService {

    /**
     * The account mapped into the group; the group and plan names are also what the existence
     * checks look for.
     */
    private final String monitorAccount = "ocp_monitor";
    private final String monitorConsumerGroup = "ocp_monitor_group";
    private final String monitorResourcePlan = "ocp_monitor_plan";
    /**
     * Upgrades are handled only when they go from below this version to this version or above.
     */
    private final String DEFAULT_USER_RESOURCE_VERSION = "4.3.0";
    /**
     * CPU share and limit for the plan's single directive, applied by buildDirectiveConfig.
     */
    private final Integer DEFAULT_USER_CPU_SHARE = 40;
    private final Integer DEFAULT_USER_CPU_LIMIT = 80;

    /**
     * Optional bean; when it is absent the startup hook does nothing.
     */
    @Autowired(required = false)
    private Progress progress;
    @Autowired
    private TenantService tenantService;
    @Autowired
    private TenantResourceService tenantResourceService;
    @Autowired
    private ObAccessorFactory obAccessorFactory;

    @PostConstruct
    public void createDefaultUserResource() {
        // The outer catch means a failure on any tenant stops the loop for the remaining tenants
        // but never fails bean creation.
        try {
            // upgrade from the version below 4.3.0 to 4.3.0 or later
            if (progress == null || progress.getAction() != Action.UPGRADE) {
                log.info("not UPGRADE, skip create default user resource");
                return;
            }
            // E.g. 4.2.1 to 4.3.0 proceeds; 4.3.0 to 4.3.1 stops because the old version is not
            // below 4.3.0, and 4.1.0 to 4.2.0 stops because the new one is below it.
            if (progress.getOldVersion().compareTo(DEFAULT_USER_RESOURCE_VERSION) >= 0 ||
                    progress.getNewVersion().compareTo(DEFAULT_USER_RESOURCE_VERSION) < 0) {
                log.info("version is not satisfied, skip create default user resource");
                return;
            }

            log.info("create resource plan for default user");
            List<Tenant> tenants = tenantService.listAllTenantWithAuth();

            for (Tenant tenant : tenants) {
                Version version = new Version(tenant.getObVersion());
                if (version.compareTo(new Version("4.2.0.0")) >= 0 && Objects.equals(tenant.getObTenantId(), 1L)) {
                    Long tenantId = tenant.getId();
                    ObAccessor accessor = obAccessorFactory.createObAccessor(tenantId);
                    List<String> groupNames = accessor.resource().listConsumerGroupNames();
                    // An existing group or an existing plan skips the tenant entirely, so running
                    // again never creates a second group or plan with these names.
                    if (groupNames.contains(monitorConsumerGroup)) {
                        log.info("consumer group {} is existed", monitorConsumerGroup);
                        continue;
                    }

                    List<String> planNames = accessor.resource().listPlanNames();
                    if (planNames.contains(monitorResourcePlan)) {
                        log.info("resource plan {} is existed", monitorResourcePlan);
                        continue;
                    }

                    String groupDescription = "reserve thread for default user";
                    // The group is created before the plan because the plan's directive refers to
                    // the group by name.
                    createConsumerGroupForUser(tenantId, monitorAccount, monitorConsumerGroup, groupDescription);

                    String planDescription = "resource plan for default user";
                    ResourcePlanDirectiveConfig planDirectiveConfig = buildDirectiveConfig();
                    createResourcePlanForUser(tenantId, monitorResourcePlan, planDescription,
                            monitorConsumerGroup, planDirectiveConfig);
                }
            }
        } catch (Exception e) {
            log.error("create default user resource got exception", e);
        }
    }

    /**
     * Builds a group whose user mappings hold just the one given user and creates it in the
     * tenant.
     */
    public void createConsumerGroupForUser(Long tenantId, String user, String groupName, String description) {
        CreateConsumerGroupParam param = new CreateConsumerGroupParam();
        List<String> userMappings = Arrays.asList(user);

        param.setName(groupName);
        param.setUserMappings(userMappings);
        param.setDescription(description);
        tenantResourceService.createConsumerGroup(tenantId, param);
    }

    /**
     * The plan gets a single directive tying the named consumer group to the given config.
     */
    public void createResourcePlanForUser(Long tenantId, String planName, String description, String consumerGroupName,
            ResourcePlanDirectiveConfig directiveConfig) {
        CreateResourcePlanParam param = new CreateResourcePlanParam();
        ResourcePlanDirectiveParam directiveParam = new ResourcePlanDirectiveParam();

        directiveParam.setConsumerGroupName(consumerGroupName);
        directiveParam.setDirectiveConfig(directiveConfig);

        List<ResourcePlanDirectiveParam> directives = Arrays.asList(directiveParam);

        param.setName(planName);
        param.setDescription(description);
        param.setDirectives(directives);
        tenantResourceService.createResourcePlan(tenantId, param);
    }

    /**
     * Returns a new config on each call, with share 40 and limit 80.
     */
    public ResourcePlanDirectiveConfig buildDirectiveConfig() {
        ResourcePlanDirectiveConfig config = new ResourcePlanDirectiveConfig();

        config.setCpuShare(DEFAULT_USER_CPU_SHARE);
        config.setCpuLimit(DEFAULT_USER_CPU_LIMIT);
        return config;
    }
}
