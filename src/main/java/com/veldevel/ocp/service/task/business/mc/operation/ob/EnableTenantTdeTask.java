/*
 * Turns on tde for one tenant by setting tenant parameters through a parameter operator of the
 * tenant's cluster. run resolves the tenant from TENANT_ID or the branch element and hands its
 * name to the static enableTde. McEnableTenantTdeTask also calls enableTde, with an operator of
 * its own, so both steps read the same context keys. For the OBCLOUD method the KMS info is built
 * from the stored credential and set before tde_method; any other method sets tde_method alone.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.constant.ob.tenant.SecretKeyType;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.model.credential.KmsSecret;
import com.veldevel.ocp.core.model.kms.KmsAKInfo;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.KmsKeyUtils;
import com.veldevel.ocp.obsdk.accessor.database.model.ExternalKmsInfo;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.obsdk.operator.parameter.model.SetObParameter;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

/**
 * Sets the tenant's tde_method (TENANT_TDE_METHOD); for a KMS-backed method also its
 * external_kms_info: this platform as KMS host (CURRENT_OCP_KMS_HOST) and the master key and access
 * key of the KMS credential (KMS_CREDENTIAL_ID). Runs once per ENABLE_TDE_TENANT_IDS element.
 */
@Slf4j
public class EnableTenantTdeTask implements Subtask {

    /**
     * Tenant parameter names written by enableTde.
     */
    static final String TDE_METHOD = "tde_method";
    static final String EXTERNAL_KMS_INFO = "external_kms_info";

    @Override
    public String getName() {
        return "Enable tenant tde";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public int getRetryCount() {
        return 2;
    }

    @Override
    public Context run(Context c) {
        Long tenantId = ContextUtils.getLongValue(c, ContextKey.TENANT_ID, ContextKey.ENABLE_TDE_TENANT_IDS);
        ObTenantEntity tenant = Beans.tenantDaoManager().nullSafeGetTenant(tenantId);
        enableTde(Beans.userObOperatorFactory().createParameterOperator(tenant.getClusterId()), tenant.getName(), c);
        return c;
    }

    static void enableTde(ParameterOperator operator, String tenantName, Context c) {
        SecretKeyType type = SecretKeyType.fromValue(c.get(ContextKey.TENANT_TDE_METHOD));
        // A method that maps to null or to NONE fails here with IllegalArgumentException, before
        // any parameter is written.
        Validate.isTrue(type != null && type != SecretKeyType.NONE, "invalid tde method %s",
                c.get(ContextKey.TENANT_TDE_METHOD));
        if (type == SecretKeyType.OBCLOUD) {
            // KMS_CREDENTIAL_ID must name a credential holding a KMS secret; otherwise
            // Validate.notNull throws NullPointerException.
            KmsSecret kms = Beans.credentialService().getCredential(c.getLong(ContextKey.KMS_CREDENTIAL_ID)).getKmsSecret();
            Validate.notNull(kms, "credential %s holds no kms secret", c.get(ContextKey.KMS_CREDENTIAL_ID));
            // The access key id given to the cluster is derived by KmsKeyUtils from the endpoint,
            // region, provider and secret version of the credential.
            String accessKeyId = KmsKeyUtils.toKmsAK(KmsAKInfo.builder().endpoint(kms.getKmsEndpoint())
                    .region(kms.getRegion()).kmsProvider(kms.getKmsProvider())
                    .accessKeySecretVersion(kms.getAccessKeySecretVersion()).build());
            ExternalKmsInfo info = ExternalKmsInfo.builder().kmsHost(c.get(ContextKey.CURRENT_OCP_KMS_HOST))
                    .accessKeyId(accessKeyId).tdeCmkId(kms.getCmkId()).build();
            // external_kms_info is written as JSON before tde_method, so if that write fails
            // tde_method keeps its old value; a retry writes both again.
            operator.setTenantParameter(SetObParameter.builder().name(EXTERNAL_KMS_INFO)
                    .value(JsonUtils.toJsonString(info)).tenant(tenantName).build());
        }
        operator.setTenantParameter(SetObParameter.builder().name(TDE_METHOD).value(type.getValue())
                .tenant(tenantName).build());
        log.info("Tenant {} tde_method set to {}", tenantName, type.getValue());
    }

    @Override
    public Context rollback(Context c) {
        return c;
    }

    @Override
    public void cancel() {
    }

    /**
     * tde_method is not set back: data may already be encrypted under it.
     */
    @Override
    public boolean prohibitRollback() {
        return true;
    }
}
