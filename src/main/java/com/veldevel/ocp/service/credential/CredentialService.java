/*
 * Stores and reads credentials whose secret parts go through CredentialMapper, using a key decoded
 * from configuration. createOrReplaceCredential checks the property of the requested target type
 * and, if asked, tries an ob login. It then finds stored rows for the same target, reuses the
 * first row's id and create time, deletes the other rows and saves the encrypted entity. The get
 * and list methods decrypt each entity into a Credential through toModel, and acquireObPassword
 * builds on the ob search. Deleting an id that does not exist does nothing.
 */
package com.veldevel.ocp.service.credential;

import com.veldevel.ocp.common.encrypt.Encryptors;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialEntity;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialRepository;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.KeystoreSecret;
import com.veldevel.ocp.core.model.credential.KmsSecret;
import com.veldevel.ocp.core.model.credential.ObJdbcSecret;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.service.credential.mapper.CredentialMapper;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.DeleteCredentialParam;
import com.veldevel.ocp.service.credential.param.KeystoreCredentialProperty;
import com.veldevel.ocp.service.credential.param.KmsCredentialProperty;
import com.veldevel.ocp.service.credential.param.ObJdbcCredentialProperty;
import com.veldevel.ocp.service.credential.param.SearchCredentialParam;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Credentials kept encrypted in the metadb and found by their target: an ob tenant login by
 * cluster, tenant and user, a tenant keystore by cluster and tenant, a KMS access by name. Storing
 * one for a target that has one replaces it.
 */
@Slf4j
@Service
public class CredentialService {

    @Autowired
    private CredentialRepository credentialRepository;

    /**
     * Lazy proxies are resolved on first use, and only the validate path of an OB credential uses
     * these two.
     */
    @Autowired
    @Lazy
    private TenantDaoManager tenantDaoManager;

    @Autowired
    @Lazy
    private ObAccessorFactory obAccessorFactory;

    /** The key secrets are encrypted with, kept in the setting in caesarBase64 form. */
    @Value("${ocp.iam.credential.secret-key}")
    private String encodedSecretKey;

    /** The stored password of the user of the tenant, null when there is none. */
    public String acquireObPassword(String clusterName, String tenantName, String username) {
        // Takes the first matching credential that has an ob secret; order follows the repository
        // result.
        return listCredentials(SearchCredentialParam.ob(clusterName, tenantName, username)).stream()
                .map(Credential::getObJdbcSecret).filter(Objects::nonNull).map(ObJdbcSecret::getPassword)
                .findFirst().orElse(null);
    }

    @Transactional(rollbackFor = Exception.class)
    public Credential createOrReplaceCredential(CreateCredentialParam param) {
        ExceptionUtils.require(param.getTargetType() != null, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "targetType");
        CredentialEntity entity = new CredentialEntity();
        entity.setTargetType(param.getTargetType());
        Credential secrets = new Credential();
        // Rows already stored for the same target; they are replaced rather than added to.
        List<CredentialEntity> existing;
        switch (param.getTargetType()) {
            case OB: {
                ObJdbcCredentialProperty p = param.getObJdbcCredentialProperty();
                ExceptionUtils.require(p != null && StringUtils.isNoneBlank(p.getClusterName(), p.getTenantName(),
                        p.getUsername()), ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "obJdbcCredentialProperty");
                // The tenant id comes from the property, or is looked up by cluster id and tenant
                // name. The accessor is built only to try the login, and its result is dropped.
                if (param.isValidate()) {
                    Long tenantId = p.getTenantId() != null ? p.getTenantId()
                            : tenantDaoManager.nullSafeGetTenant(p.getClusterId(), p.getTenantName()).getId();
                    obAccessorFactory.createObAccessor(tenantId, p.getUsername(), p.getPassword());
                }
                setTarget(entity, p.getClusterId(), p.getClusterName(), p.getTenantId(), p.getTenantName(), p.getUsername());
                secrets.setObJdbcSecret(new ObJdbcSecret(p.getClusterName(), p.getTenantName(), p.getUsername(),
                        p.getPassword()));
                // The query does not filter by user, so rows are filtered in memory. Other users
                // of the same tenant keep their own credentials.
                existing = credentialRepository.findByTargetTypeAndClusterNameAndTenantName(AccessTargetType.OB,
                        p.getClusterName(), p.getTenantName()).stream()
                        .filter(e -> p.getUsername().equals(e.getUsername())).collect(Collectors.toList());
                break;
            }
            case KEYSTORE: {
                KeystoreCredentialProperty p = param.getKeystoreCredentialProperty();
                ExceptionUtils.require(p != null && StringUtils.isNoneBlank(p.getClusterName(), p.getTenantName()),
                        ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "keystoreCredentialProperty");
                // A keystore has no user, so one keystore target is a cluster plus tenant.
                setTarget(entity, p.getClusterId(), p.getClusterName(), p.getTenantId(), p.getTenantName(), null);
                secrets.setKeystoreSecret(new KeystoreSecret(p.getKeystore(), p.getPassword()));
                existing = credentialRepository.findByTargetTypeAndClusterNameAndTenantName(AccessTargetType.KEYSTORE,
                        p.getClusterName(), p.getTenantName());
                break;
            }
            // No target fields are set, so a KMS credential is identified by its name alone.
            case KMS: {
                KmsCredentialProperty p = param.getKmsCredentialProperty();
                ExceptionUtils.require(p != null && StringUtils.isNotBlank(param.getName()),
                        ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "kmsCredentialProperty");
                secrets.setKmsSecret(new KmsSecret(p.getKmsProvider(), p.getCmkId(), p.getEndpoint(), p.getRegion(),
                        p.getAccessKeyId(), p.getAccessKeySecret(), p.getAccessKeySecretVersion()));
                existing = credentialRepository.findByTargetTypeAndName(AccessTargetType.KMS, param.getName());
                break;
            }
            // Both secrets are copied as given; either may be null, but not both.
            case SLS:
            case ES: {
                // a storage SQL audit ships to, found by name
                ExceptionUtils.require(StringUtils.isNotBlank(param.getName())
                        && (param.getSlsSecret() != null || param.getEsSecret() != null),
                        ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "slsSecret/esSecret");
                secrets.setSlsSecret(param.getSlsSecret());
                secrets.setEsSecret(param.getEsSecret());
                existing = credentialRepository.findByTargetTypeAndName(param.getTargetType(), param.getName());
                break;
            }
            case OBJECT_STORAGE: {
                ExceptionUtils.require(StringUtils.isNotBlank(param.getName()) && param.getObjectStorageSecret() != null,
                        ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "objectStorageSecret");
                secrets.setObjectStorageSecret(param.getObjectStorageSecret());
                existing = credentialRepository.findByTargetTypeAndName(AccessTargetType.OBJECT_STORAGE, param.getName());
                break;
            }
            // Any other target type is rejected before anything is written.
            default:
                throw ErrorCodes.COMMON_ILLEGAL_ARGUMENT.exception("targetType");
        }
        // Taking over the first row's id makes save update that row. For example, three stored
        // rows for one tenant user leave the first reused and the other two deleted.
        if (!existing.isEmpty()) {
            CredentialEntity old = existing.get(0);
            entity.setId(old.getId());
            entity.setCreateTime(old.getCreateTime());
            credentialRepository.deleteAll(existing.subList(1, existing.size()));
        }
        // Only OB and KEYSTORE can reach the default, since the other types require a name.
        // Cluster "c1", tenant "t1" and user "root" give "ob-c1-t1-root"; a keystore gives
        // "keystore-c1-t1".
        entity.setName(StringUtils.defaultIfBlank(param.getName(), defaultName(entity)));
        entity.setDescription(param.getDescription());
        CredentialMapper mapper = CredentialMapper.of(param.getTargetType());
        // Only the secret set by the branch above is non-null in secrets.
        entity.setSecret(mapper.encryptSecret(secrets, secretKey()));
        CredentialEntity saved = credentialRepository.save(entity);
        log.info("{} credential {} (id {})", existing.isEmpty() ? "created" : "replaced", saved.getName(), saved.getId());
        // The result is decrypted back from the saved row, so it carries the stored id and name.
        return mapper.mapToModel(saved, secretKey());
    }

    public Credential getCredential(Long id) {
        CredentialEntity entity = credentialRepository.findById(id)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "credential", id));
        return toModel(entity);
    }

    /**
     * Cluster and tenant go to the repository as given; a null username matches every user.
     */
    public List<Credential> listCredentials(SearchCredentialParam param) {
        return credentialRepository.findByTargetTypeAndClusterNameAndTenantName(param.getTargetType(),
                        param.getClusterName(), param.getTenantName()).stream()
                .filter(e -> param.getUsername() == null || param.getUsername().equals(e.getUsername()))
                .map(this::toModel).collect(Collectors.toList());
    }

    public List<Credential> listCredentials(AccessTargetType targetType) {
        return credentialRepository.findByTargetType(targetType).stream().map(this::toModel).collect(Collectors.toList());
    }

    /** The credentials of the type whose target is one of the clusters. */
    public List<Credential> listCredentials(AccessTargetType targetType, List<Long> clusterIds) {
        // A null or empty list returns at once, without a query.
        if (CollectionUtils.isEmpty(clusterIds)) {
            return Collections.emptyList();
        }
        return credentialRepository.findByTargetTypeAndClusterIdIn(targetType, clusterIds).stream().map(this::toModel)
                .collect(Collectors.toList());
    }

    @Transactional(rollbackFor = Exception.class)
    public void deleteCredential(Long id) {
        // An unknown id is a no-op, not an error.
        credentialRepository.findById(id).ifPresent(e -> {
            credentialRepository.delete(e);
            log.info("deleted credential {} (id {})", e.getName(), id);
        });
    }

    @Transactional(rollbackFor = Exception.class)
    public void batchDeleteCredential(DeleteCredentialParam param) {
        // These calls go through this object rather than the proxy, so all deletes share this
        // transaction and roll back together. A null list deletes nothing.
        CollectionUtils.emptyIfNull(param.getCredentialIdList()).forEach(this::deleteCredential);
    }

    private Credential toModel(CredentialEntity entity) {
        return CredentialMapper.of(entity.getTargetType()).mapToModel(entity, secretKey());
    }

    /**
     * Decoded from the setting on every call; fails as unexpected when the decoded key is empty.
     */
    private String secretKey() {
        String key = Encryptors.caesarBase64().decrypt(encodedSecretKey);
        ExceptionUtils.unExpected(StringUtils.isNotEmpty(key), "credential secret key not set",
                "ocp.iam.credential.secret-key");
        return key;
    }

    /**
     * All five fields are written, nulls included, so the row's target reflects only this call's
     * property.
     */
    private static void setTarget(CredentialEntity entity, Long clusterId, String clusterName, Long tenantId,
            String tenantName, String username) {
        entity.setClusterId(clusterId);
        entity.setClusterName(clusterName);
        entity.setTenantId(tenantId);
        entity.setTenantName(tenantName);
        entity.setUsername(username);
    }

    private static String defaultName(CredentialEntity entity) {
        return entity.getTargetType().name().toLowerCase() + "-" + entity.getClusterName() + "-"
                + entity.getTenantName() + (entity.getUsername() == null ? "" : "-" + entity.getUsername());
    }
}
