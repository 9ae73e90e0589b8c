/*
 * Maps a tenant to task-query rules. Each rule pairs one TenantStatus with a list of task names
 * and a callback that fills a TaskInstanceTagQueryParam builder from the tenant. Rules are written
 * as fluent when(...).then(...) chains: then() fixes the task list and builds the rule. The
 * resulting fixed array goes to the RuleBasedTaskQueryMapper constructor. Most rules key the query
 * on tenant id, but the RESTORING rule, started from byName(), keys it on cluster id plus tenant
 * name.
 */
package com.veldevel.ocp.obops.internal.diag;

import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.service.task.param.TaskInstanceTagQueryParam;
import com.veldevel.ocp.service.task.query.RuleBasedTaskQueryMapper;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;

import lombok.Builder;
import lombok.Value;

class TenantTaskQueryMapper extends RuleBasedTaskQueryMapper<Tenant> {

    @Value
    @Builder
    static class TenantTaskRule implements RuleBasedTaskQueryMapper.TaskQueryMapRule<Tenant> {

        /**
         * Sets only the status and leaves paramBuilder at its default, so the resulting rule
         * queries by tenant id.
         */
        public static TenantTaskRuleBuilder when(TenantStatus status) {
            return TenantTaskRule.builder()
                    .status(status);
        }

        /**
         * Swaps the default callback for one that sets cluster id and tenant name; the status must
         * still be set through the builder's own when() before then().
         */
        public static TenantTaskRuleBuilder byName() {
            return TenantTaskRule.builder()
                    .paramBuilder((builder, tenant) -> {
                        builder.clusterId(tenant.getClusterId());
                        builder.tenantName(tenant.getName());
                    });
        }

        TenantStatus status;
        List<String> taskList;

        @Builder.Default
        BiConsumer<TaskInstanceTagQueryParam.TaskInstanceTagQueryParamBuilder, Tenant> paramBuilder =
                (builder, tenant) -> builder.tenantId(tenant.getId());

        @Override
        public boolean matches(Tenant tenant) {
            // Enum identity comparison; a tenant whose status differs from this rule's status
            // never matches it.
            return tenant.getStatus() == status;
        }

        public List<String> getTaskNameList() {
            return taskList;
        }

        @Override
        public void buildParam(TaskInstanceTagQueryParam.TaskInstanceTagQueryParamBuilder builder, Tenant tenant) {
            paramBuilder.accept(builder, tenant);
        }

        public static class TenantTaskRuleBuilder {

            /**
             * Instance-level counterpart to the static when(), needed so a chain begun with
             * byName() can still set the status.
             */
            public TenantTaskRuleBuilder when(TenantStatus status) {
                return this.status(status);
            }

            /**
             * Terminal step: Arrays.asList wraps the varargs array in a fixed-size list, so the
             * task list cannot grow or shrink later.
             */
            public TenantTaskRule then(String... tasks) {
                this.taskList = Arrays.asList(tasks);
                return this.build();
            }
        }
    }

    /**
     * "Clone tenant" appears under both OPERATING and CLONING, so either status leads to a lookup
     * of that task.
     */
    private static final TenantTaskRule[] RULES = {
            TenantTaskRule.when(TenantStatus.CREATING)
                    .then(
                            "Create tenant",
                            "Create network standby tenant",
                            "Create log backup standby tenant",
                            "Prepare tenant"),
            TenantTaskRule.when(TenantStatus.OPERATING)
                    .then(
                            "Rename tenant",
                            "Clone tenant",
                            "Add tenant replica",
                            "Batch add tenant replica",
                            "Modify tenant replica",
                            "Delete tenant replica",
                            "Delete tenant unit"),
            TenantTaskRule.when(TenantStatus.CLONING)
                    .then(
                            "Clone tenant"),
            TenantTaskRule.byName()
                    .when(TenantStatus.RESTORING)
                    .then(
                            "Common restore",
                            "Sampling inspect restore"),
    };

    public TenantTaskQueryMapper() {
        super(Arrays.asList(RULES));
    }
}
