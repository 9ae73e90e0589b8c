/*
 * Brings a tenant's data version up to its cluster's binary version. run reads the data version
 * from the tenant's first parameter matching "compatible" and compares it with the cluster's OB
 * version. Only when the data version is older does it issue the upgrade by tenant name and then
 * poll for completion. The target version decides which check the poll uses.
 */
package com.veldevel.ocp.obops.internal.tenant.task;

import com.veldevel.ocp.common.lang.pattern.InterruptibleRetryer;
import com.veldevel.ocp.common.version.Version;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obsdk.accessor.ParameterAccessor;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObParameter;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
public class UpgradeTenantDataVersionTask implements Subtask {

    /**
     * Passed to the retryer as the number of tries and the pause between them: 5 * 60 = 300 tries
     * with a period of 1.
     */
    private int waitTimes = 60 * 5;
    private int waitPeriod = 1;

    @Override
    public String getName() {
        return "Upgrade tenant data version";
    }

    @Override
    public int getDefaultTimeout() {
        return 30 * 60;
    }

    @Override
    public Context run(Context ctx) {
        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.CLUSTER_ID);
        Long tenantId = ContextUtils.getContextLongValue(ctx, ContextKey.TENANT_ID);
        ObTenantEntity entity = Beans.tenantDaoManager().nullSafeGetTenant(tenantId);
        ObOperator operator = Beans.userObOperatorFactory().createObOperator(clusterId);
        TenantOperator tenantOperator = operator.tenant();

        ObClusterEntity obClusterEntity = entity.getObCluster();
        String binaryVersion = obClusterEntity.getObVersion();
        String dataVersion = getDataVersion(entity);

        log.info("Tenant {} 's binary version is {}, data version is {}.", entity.getName(),
                binaryVersion, dataVersion);
        boolean shouldUpgradeDataVersion = ObSdkUtils.versionBefore(dataVersion, binaryVersion);
        if (shouldUpgradeDataVersion) {
            log.info("Need to upgrade data version.");
            tenantOperator.upgradeDataVersion(entity.getName());
            waitUpgradeDataVersionFinish(dataVersion, binaryVersion, operator, entity);
        } else {
            log.info("No need to upgrade data version.");
        }
        return ctx;
    }

    private void waitUpgradeDataVersionFinish(String curVersion, String tarVersion,
            ObOperator operator, ObTenantEntity tenant) {
        // Both checks compare against the short form of the target rather than the full binary
        // version string.
        String tarShortVersion = new Version(tarVersion).getShortVersion();
        Callable<Boolean> checkBefore4211 = () -> {
            String version = getDataVersion(tenant);
            log.info("Current data version of tenant {} is {}", tenant.getName(), version);
            return tarShortVersion.equals(version);
        };

        Callable<Boolean> checkAfter4211 = () -> {
            int count = operator.tenant().countUpgradeDataVersionEvent(tenant.getObTenantId(), tarShortVersion);
            log.info("The count of upgrade data version event of tenant {} is {}", tenant.getName(),
                    count);
            return count >= 1;
        };

        // The check is picked by the target binary version, not by the data version before the upgrade.
        Boolean result = InterruptibleRetryer.callWithLastResult(
                ObSdkUtils.versionBefore(tarVersion, "4.2.1.1") ? checkBefore4211 : checkAfter4211,
                waitPeriod, waitTimes);
        ExceptionUtils.unExpected(result, ErrorCodes.OB_TENANT_UPGRADE_DATA_VERSION_FAILED, tenant.getName());
        log.info("Upgrade tenant {} data version to {} success.", tenant.getName(), tarShortVersion);
    }

    /**
     * Reads through an accessor for the tenant's metadata id. If several parameters match
     * "compatible", only the first value is used, and if none match the result is null.
     */
    private String getDataVersion(ObTenantEntity tenantEntity) {
        ObAccessorFactory obAccessorFactory = Beans.obAccessorFactory();
        ParameterAccessor parameterAccessor = obAccessorFactory.tryGetObAccessor(tenantEntity.getId()).parameter();
        List<ObParameter> dataVersionParameterList =
                parameterAccessor.listParametersLike("compatible");
        List<String> dataVersionList = dataVersionParameterList.stream().map(ObParameter::getValue)
                .collect(Collectors.toList());
        return CollectionUtils.isEmpty(dataVersionList) ? null : dataVersionList.get(0);
    }

    @Override
    public Context rollback(Context ctx) {
        // Rollback leaves an issued data-version upgrade in place.
        log.info("Do nothing when rollback.");
        return ctx;
    }

    /**
     * cancel is a no-op here.
     */
    @Override
    public void cancel() {

    }

}
