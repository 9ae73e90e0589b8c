package com.veldevel.ocp.core.mc.operation;

import com.veldevel.ocp.common.encrypt.Encryptors;
import com.veldevel.ocp.common.lang.function.Safety;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialEntity;
import com.veldevel.ocp.service.credential.CredentialService;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * The credentials in the metadb of a platform cluster, as other platform clusters see them.
 */
@Component
@ConditionalOnProperty(name = "ocp.multi-cluster.enabled", havingValue = "true")
public class IamOperationManager {

    @PersistenceContext
    private EntityManager entityManager;
    @Autowired
    private CredentialService credentialService;
    @Value("${ocp.iam.credential.secret-key}")
    private String encodedSecretKey;

    /** The key the stored credential secrets are encrypted with (the setting CredentialService uses). */
    public String getCredentialSecretKey() {
        return Encryptors.caesarBase64().decrypt(encodedSecretKey);
    }

    /** The ob credentials as stored (secrets encrypted). */
    public List<CredentialEntity> listObCredentials() {
        return entityManager.createQuery("select c from CredentialEntity c where c.targetType = :type",
                CredentialEntity.class).setParameter("type", AccessTargetType.OB).getResultList();
    }

    /** The password of a user of a tenant; empty when none is stored. */
    public Optional<String> acquireTenantPassword(String clusterName, String tenantName, String username) {
        return Safety.safeExecute(() -> credentialService.acquireObPassword(clusterName, tenantName, username));
    }
}
