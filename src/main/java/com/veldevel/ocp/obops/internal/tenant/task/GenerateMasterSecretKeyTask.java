/*
 * Makes sure a tenant has a transparent-encryption master key. run reads the tenant's keystore
 * through a user tenant operator and branches on mode. MYSQL tenants get a master key generated
 * without a password. Every other mode takes the Oracle path, which may create a keystore and its
 * credential, opens a closed keystore and generates a key with the credential's password. Both
 * generation paths then poll the keystore until a non-zero master key id appears. Existing keys
 * are detected first so a re-run skips work; rollback is prohibited and does nothing.
 */
package com.veldevel.ocp.obops.internal.tenant.task;

import com.veldevel.ocp.common.encrypt.Encryptors;
import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obsdk.accessor.ObAccessor;
import com.veldevel.ocp.obsdk.accessor.ObjectAccessor;
import com.veldevel.ocp.obsdk.accessor.database.model.ObKeystore;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.KeystoreCredentialProperty;
import com.veldevel.ocp.service.credential.param.SearchCredentialParam;
import com.veldevel.ocp.service.task.util.Beans;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Generate the master secret key for MySQL type tenant.
 * Create the master secret key for Oracle type tenant and, store the keystore to OCP metadb.
 */
@Slf4j
public class GenerateMasterSecretKeyTask implements Subtask {

    /**
     * Poll interval handed to Retry in waitMasterKeyReady; the overall timeout comes from the TDE
     * master key wait property instead.
     */
    private static final int MASTER_KEY_POLL_INTERVAL_SECONDS = 2;

    @Override
    public String getName() {
        return "Generate master secret key";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context ctx) {
        // The tenant id may be supplied under TENANT_ID or TENANT_IDS; both keys are passed to
        // ContextUtils.getLongValue.
        Long tenantId = ContextUtils.getLongValue(ctx, ContextKey.TENANT_ID, ContextKey.TENANT_IDS);
        ObTenantEntity tenant = Beans.tenantDaoManager().nullSafeGetTenant(tenantId);

        TenantOperator tenantOperator = Beans.userObOperatorFactory().createTenantOperator(tenant.getClusterId());
        ObKeystore keystore = tenantOperator.getKeystore(tenant.getObTenantId());
        // Only MYSQL takes the first branch; ORACLE and any other mode go down the Oracle keystore
        // path.
        if (tenant.getMode().equals(TenantMode.MYSQL)) {
            generateMasterSecretKeyForMysql(tenant, keystore);
        } else {
            generateMasterSecretKeyForOracle(tenant, keystore);
        }
        return ctx;
    }

    private void generateMasterSecretKeyForMysql(ObTenantEntity tenant, ObKeystore keystore) {
        // A non-zero master key id means a key already exists, so a retried task does not generate
        // a second one.
        if (keystore.getMasterKeyId() != 0L) {
            log.info("Mysql tenant {} already generate master key, just skip", tenant.getName());
            return;
        }

        log.info("Generate master key for mysql tenant {}", tenant.getName());
        ObAccessor obAccessor = Beans.obAccessorFactory().createObAccessor(tenant.getId());
        ObjectAccessor objectAccessor = obAccessor.object();
        // MySQL tenants generate the key with a null password, while the Oracle path passes the
        // keystore password.
        objectAccessor.generateMasterKey(null);

        // Wait for master key to be ready by polling
        waitMasterKeyReady(tenant);
        log.info("Success to generate master key for mysql tenant {}", tenant.getName());
    }

    /**
     * Wait for the master key to be ready by polling the keystore metadata.
     *
     * @param tenant the tenant entity
     * @throws RuntimeException if timed out waiting for master key
     */
    private void waitMasterKeyReady(ObTenantEntity tenant) {
        int timeoutSeconds = Beans.propertyManager().getTdeMasterKeyWaitTimeoutSeconds();
        Duration timeout = Duration.ofSeconds(timeoutSeconds);
        TenantOperator operator = Beans.userObOperatorFactory().createTenantOperator(tenant.getClusterId());

        log.info("Waiting for master key to be ready for tenant {}, timeout={}s", tenant.getName(), timeoutSeconds);

        // Each poll re-reads the keystore, and the condition accepts only a non-null keystore
        // whose master key id is non-zero; the supplier builds the RuntimeException used on
        // timeout, naming the tenant and the timeout in seconds.
        Retry.executeUntilWithTimeout(
            () -> operator.getKeystore(tenant.getObTenantId()),
            ks -> ks != null && ks.getMasterKeyId() != 0L,
            MASTER_KEY_POLL_INTERVAL_SECONDS,
            timeout,
            () -> new RuntimeException("Master key not ready for tenant " + tenant.getName()
                + " after " + timeoutSeconds + "s")
        );
    }

    private void generateMasterSecretKeyForOracle(ObTenantEntity tenant, ObKeystore keystore) {
        ObAccessor obAccessor = Beans.obAccessorFactory().createObAccessor(tenant.getId());
        ObjectAccessor objectAccessor = obAccessor.object();
        // A null keystore means none exists yet; the new one is read back so its status and master
        // key id drive the steps below.
        if (keystore == null) {
            log.info("Oracle tenant {} does not has a keystore, create default key store", tenant.getName());
            keystore = createDefaultKeystore(objectAccessor, tenant);
        }

        Long keystoreStatus = keystore.getStatus();
        // 0: close status
        // 1: open status
        if (keystoreStatus == 1L) {
            log.info("Oracle tenant {} is already generate master key, just skip", tenant.getName());
            return;
        }

        // The password is needed both to open the keystore and to generate the key, so the
        // credential is fetched or created first.
        Credential credential = getOrCreateKeystoreCredential(tenant);
        String password = credential.getKeystoreSecret().getPassword();
        if (keystoreStatus == 0L) {
            log.info("Oracle tenant {} keystore is closed, open is now", tenant.getName());
            objectAccessor.openKeystore(password);
        }

        // This uses the master key id read before the keystore was opened; when it is zero a key
        // is generated with the same password and then awaited.
        if (keystore.getMasterKeyId() == 0L) {
            log.info("Generate oracle tenant {} keystore", tenant.getName());
            objectAccessor.generateMasterKey(password);
            // Wait for master key to be ready by polling
            waitMasterKeyReady(tenant);
            log.info("Generate oracle tenant {} keystore success", tenant.getName());
        }
    }

    /**
     * Searches keystore credentials by cluster name and tenant name and takes the first match;
     * only an empty result creates a new default credential.
     */
    private Credential getOrCreateKeystoreCredential(ObTenantEntity tenant) {
        SearchCredentialParam param = SearchCredentialParam.keystore(tenant.getObCluster().getName(), tenant.getName());
        List<Credential> credentialList = Beans.credentialService().listCredentials(param);
        if (CollectionUtils.isNotEmpty(credentialList)) {
            return credentialList.get(0);
        }

        return createDefaultKeystoreCredential(tenant);
    }

    /**
     * Creates the keystore from a new default credential's keystore name and password, then reads
     * it back from the cluster so the caller gets its actual status and master key id.
     */
    private ObKeystore createDefaultKeystore(ObjectAccessor objectAccessor, ObTenantEntity tenant) {
        Credential credential = createDefaultKeystoreCredential(tenant);
        String keystore = credential.getKeystoreSecret().getKeystore();
        String password = credential.getKeystoreSecret().getPassword();
        log.info("Create default keystore for tenant:{}", tenant.getName());

        objectAccessor.createKeystore(keystore, password);

        log.info("Success to create default keystore for tenant:{}", tenant.getName());

        TenantOperator tenantOperator = Beans.userObOperatorFactory().createTenantOperator(tenant.getClusterId());
        return tenantOperator.getKeystore(tenant.getObTenantId());
    }

    private Credential createDefaultKeystoreCredential(ObTenantEntity tenant) {
        log.info("Create default keystore credential for tenant {}", tenant.getName());
        PropertyManager propertyManager = Beans.propertyManager();
        String defaultName = propertyManager.getOracleKeystoreName();
        // The keystore name and password come from properties; the stored password is decrypted
        // with Encryptors.caesarBase64() before use.
        String defaultPassword = Encryptors.caesarBase64().decrypt(propertyManager.getOracleKeystorePassword());

        CreateCredentialParam param = new CreateCredentialParam();
        // Validation is turned off and the credential gets a random UUID name; it is tied to the
        // tenant and cluster by the ids and names in its keystore property.
        param.setValidate(false);
        param.setTargetType(AccessTargetType.KEYSTORE);
        param.setDescription("Oracle tenant keystore credential");
        param.setName(UUID.randomUUID().toString());
        param.setKeystoreCredentialProperty(KeystoreCredentialProperty.builder()
            .tenantId(tenant.getId())
            .clusterId(tenant.getClusterId())
            .tenantName(tenant.getName())
            .clusterName(tenant.getObCluster().getName())
            .keystore(defaultName)
            .password(defaultPassword)
            .build());

        CredentialService credentialService = Beans.credentialService();
        return credentialService.createOrReplaceCredential(param);
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {
    }

    @Override
    public boolean prohibitRollback() {
        // A generated master key is kept as is; returning true marks this subtask as not
        // rollbackable.
        return true;
    }
}
