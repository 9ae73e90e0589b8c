/*
 * Copies the OB JDBC credentials stored for a source tenant onto a freshly cloned tenant in the
 * same cluster, and removes the cloned tenant's credentials on rollback. Both run and rollback
 * turn the cluster and tenant ids in the task context into names, because the credential service
 * searches by cluster name and tenant name. run reads the source tenant's credentials and writes
 * one new credential per entry that carries a JDBC secret. rollback lists the credentials now
 * stored under the cloned tenant's name and deletes them in one batch.
 */
package com.veldevel.ocp.obops.internal.tenant.task;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.DeleteCredentialParam;
import com.veldevel.ocp.service.credential.param.ObJdbcCredentialProperty;
import com.veldevel.ocp.service.credential.param.SearchCredentialParam;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * clone tenant 时，为新租户添加凭据
 */
@Slf4j
public class CloneTenantCredentialTask implements Subtask {

    @Override
    public String getName() {
        return "Clone tenant credential";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context ctx) {
        // The cluster name is used both to search the source credentials and to label the new
        // ones, and the cluster id is copied into each new credential as well.
        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.CLUSTER_ID);
        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
        ObClusterEntity clusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);
        String clusterName = clusterEntity.getName();

        TenantDaoManager tenantDaoManager = Beans.tenantDaoManager();
        // The task context holds the new tenant under TENANT_ID and the tenant being copied under
        // SOURCE_TENANT_ID.
        Long clonedTenantId = ContextUtils.getContextLongValue(ctx, ContextKey.TENANT_ID);
        ObTenantEntity clonedTenantEntity = tenantDaoManager.nullSafeGetTenant(clonedTenantId);
        String clonedTenantName = clonedTenantEntity.getName();

        Long sourceTenantId = ContextUtils.getContextLongValue(ctx, ContextKey.SOURCE_TENANT_ID);
        ObTenantEntity sourceTenantEntity = tenantDaoManager.nullSafeGetTenant(sourceTenantId);
        String sourceTenantName = sourceTenantEntity.getName();

        CredentialService credentialService = Beans.credentialService();
        // The third search argument is null, so the search is limited only by cluster name and
        // source tenant name. An empty result skips the loop, and run returns without creating
        // anything.
        List<Credential> sourceTenantCredentials = credentialService.listCredentials(
                SearchCredentialParam.ob(clusterName, sourceTenantName, null));
        for (Credential sourceTenantCredential : sourceTenantCredentials) {
            // A credential without a JDBC secret has no username or password to copy, so it is
            // logged and skipped instead of failing the whole task.
            if (sourceTenantCredential.getObJdbcSecret() == null) {
                log.warn("Credential {} of tenant {} doesn't have a ob jdbc secret.",
                        sourceTenantCredential.getId(), sourceTenantName);
                continue;
            }

            // The new credential keeps the source's target type, username and password but points
            // at the cloned tenant's name in the same cluster. Validation is switched off on the
            // request.
            CreateCredentialParam request = new CreateCredentialParam();
            request.setTargetType(sourceTenantCredential.getTargetType());
            request.setValidate(false);
            request.setObJdbcCredentialProperty(
                    ObJdbcCredentialProperty.builder()
                            .clusterId(clusterId)
                            .clusterName(clusterName)
                            .tenantName(clonedTenantName)
                            .username(sourceTenantCredential.getObJdbcSecret().getUsername())
                            .password(sourceTenantCredential.getObJdbcSecret().getPassword())
                            .build());
            credentialService.createOrReplaceCredential(request);
        }
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.CLUSTER_ID);
        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
        ObClusterEntity clusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);
        String clusterName = clusterEntity.getName();

        TenantDaoManager tenantDaoManager = Beans.tenantDaoManager();
        Long clonedTenantId = ContextUtils.getContextLongValue(ctx, ContextKey.TENANT_ID);
        ObTenantEntity clonedTenantEntity = tenantDaoManager.nullSafeGetTenant(clonedTenantId);
        String clonedTenantName = clonedTenantEntity.getName();

        CredentialService credentialService = Beans.credentialService();
        // Rollback collects the id of every credential found under the cloned tenant's name in
        // this cluster, whether or not run created it, because run keeps no record of the ids it
        // produced.
        List<Long> clonedTenantCredentialIds = credentialService.listCredentials(
                SearchCredentialParam.ob(clusterName, clonedTenantName, null)).stream()
                .map(Credential::getId)
                .collect(Collectors.toList());

        // All collected ids are passed in a single batch delete request.
        credentialService.batchDeleteCredential(
                DeleteCredentialParam.builder().credentialIdList(clonedTenantCredentialIds).build());
        return ctx;
    }

    @Override
    public void cancel() {

    }

}
