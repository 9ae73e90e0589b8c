/*
 * Lists the non-sys tenants of a cluster with their TDE state, enables TDE for one tenant or a
 * batch, and creates or lists encrypted tablespaces and tables. Listing reads the tde_method and
 * external_kms_info tenant parameters once per cluster, plus all stored KMS credentials, and
 * checks each OBCLOUD primary tenant against them. Enabling runs a precheck, builds a task
 * Context, creates the KMS secret-key property and a KMS credential when the method is OBCLOUD,
 * marks tenants TDE_ENABLING and submits a task chain. The single-tenant and batch paths share the
 * task template and the credential helper.
 */
package com.veldevel.ocp.obops.internal.tenant;

import com.google.common.collect.Lists;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.iam.ResourceType;
import com.veldevel.ocp.core.constant.ob.tenant.KmsProviderType;
import com.veldevel.ocp.core.constant.ob.tenant.KmsTdeInfoValidateResult;
import com.veldevel.ocp.core.constant.ob.tenant.SecretKeyType;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.operation.model.McTenantKey;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.property.VisibleLevel;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.KmsSecret;
import com.veldevel.ocp.core.model.kms.KmsAKInfo;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.security.util.ResourceFilterHelper;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.KmsKeyUtils;
import com.veldevel.ocp.core.util.PageableUtils;
import com.veldevel.ocp.obops.cluster.McObTenantOperationAdapter;
import com.veldevel.ocp.obops.internal.tenant.task.GenerateMasterSecretKeyTask;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.TenantOperatorHelper;
import com.veldevel.ocp.obops.tenant.TenantTdeService;
import com.veldevel.ocp.obops.tenant.model.EncryptedTable;
import com.veldevel.ocp.obops.tenant.model.EncryptionAlgorithms;
import com.veldevel.ocp.obops.tenant.model.KmsTdeInfo;
import com.veldevel.ocp.obops.tenant.model.Tablespace;
import com.veldevel.ocp.obops.tenant.model.TenantTdeInfo;
import com.veldevel.ocp.obops.tenant.param.BatchEnableTdeParam;
import com.veldevel.ocp.obops.tenant.param.CreateTablespaceParam;
import com.veldevel.ocp.obops.tenant.param.EnableTdeParam;
import com.veldevel.ocp.obsdk.accessor.ObAccessor;
import com.veldevel.ocp.obsdk.accessor.database.model.ExternalKmsInfo;
import com.veldevel.ocp.obsdk.accessor.database.model.ObEncryptedTable;
import com.veldevel.ocp.obsdk.accessor.database.model.ObTablespace;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObTenantParameter;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.KmsCredentialProperty;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import com.veldevel.ocp.service.task.business.mc.operation.ob.EnableTenantTdeTask;
import com.veldevel.ocp.service.task.business.mc.operation.ob.McEnableTenantTdeTask;
import com.veldevel.ocp.service.task.business.tenant.PrepareOperateTenantTask;
import com.veldevel.ocp.service.task.business.tenant.UpdateTenantStatusTask;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service for tenant TDE. Every request resolves tenants through TenantDaoManager and then
 * talks to the cluster through an operator or accessor built for that request, so the class holds
 * no mutable state of its own.
 */
@Slf4j
@Service
public class TenantTdeServiceImpl implements TenantTdeService {

    /**
     * Tenant parameter whose first value per tenant is parsed with SecretKeyType.fromValue to give
     * the tenant's TDE method.
     */
    private static final String TDE_METHOD_PARAM_NAME = "tde_method";
    /**
     * Tenant parameter that holds JSON parsed into ExternalKmsInfo, from which the KMS host, CMK
     * ID and access key ID are read.
     */
    private static final String TDE_EXTERNAL_KMS_INFO_PARAM = "external_kms_info";
    /**
     * Property key of the KMS secret key; it is generated and saved once, when an OBCLOUD enable
     * finds the property empty.
     */
    private static final String OB_TENANT_KMS_TDE_SECRET_KEY = "ocp.kms.tde.encrypt.secret-key";

    @Resource
    private TenantDaoManager tenantDaoManager;

    @Resource
    private ResourceFilterHelper resourceFilterHelper;

    @Resource
    private UserObOperatorFactory userObOperatorFactory;

    @Resource
    private SystemObOperatorFactory systemObOperatorFactory;

    @Resource
    private ObAccessorFactory obAccessorFactory;

    @Resource
    private TaskInstanceManager taskInstanceManager;

    @Resource
    private PropertyManager propertyManager;

    @Resource
    private McObTenantOperationAdapter mcObTenantOperationAdapter;

    @Resource
    private OcpClusterProperty ocpClusterProperty;

    @Resource
    private TenantOperatorHelper tenantOperatorHelper;

    @Resource
    private CredentialService credentialService;

    @Resource
    private PropertyService propertyService;

    /**
     * Builds the TDE view of every tenant that passes the filters, then pages the result. All
     * parameter and credential lookups are done for the whole filtered list before paging, so
     * their cost does not shrink with the page size.
     */
    @Override
    public Page<TenantTdeInfo> listTenantTdeInfos(Long clusterId, String keyword, Pageable pageable) {
        List<ObTenantEntity> targetTenants = filterTargetTenants(clusterId, keyword);

        ParameterOperator parameterOperator = systemObOperatorFactory.createParameterOperator(clusterId);
        // A single query returns the tde_method rows of all tenants in the cluster, grouped by
        // tenant name; only the first row of each group is ever read.
        List<ObTenantParameter> tenantParameters = parameterOperator.listTenantParameters(TDE_METHOD_PARAM_NAME);
        Map<String, List<ObTenantParameter>> tdeParams = tenantParameters.stream()
                .collect(Collectors.groupingBy(ObTenantParameter::getTenantName));

        // Keeps only tenants whose tde_method maps to OBCLOUD. A tenant with no tde_method row is
        // left out, because isNotEmpty fails on the null list.
        List<ObTenantEntity> needKmsTenants = targetTenants.stream()
                .filter(tenant -> {
                    List<ObTenantParameter> param = tdeParams.get(tenant.getName());
                    return CollectionUtils.isNotEmpty(param) &&
                            SecretKeyType.OBCLOUD.equals(SecretKeyType.fromValue(param.get(0).getValue()));
                }).collect(Collectors.toList());

        String currentHost = propertyManager.getOcpAddress();
        // The KMS info map keeps one entry per tenant. JSON that parses to null, or fails to
        // parse, becomes an empty ExternalKmsInfo instead of dropping the tenant, and on a
        // duplicate tenant name the first value wins.
        List<ObTenantParameter> tenantKmsHostParameters = parameterOperator.listTenantParameters(TDE_EXTERNAL_KMS_INFO_PARAM);
        Map<String, ExternalKmsInfo> tenantExternalKmsInfoMap = tenantKmsHostParameters.stream()
                .collect(Collectors.toMap(
                        ObTenantParameter::getTenantName,
                        p -> {
                            try {
                                ExternalKmsInfo info = JsonUtils.fromJson(p.getValue(), ExternalKmsInfo.class);
                                return info == null ? new ExternalKmsInfo() : info;
                            } catch (Exception e) {
                                log.error("Failed to parse external_kms_info for tenant: {}, json: {}, error:{}",
                                        p.getTenantName(), p.getValue(), e.getMessage(), e);
                                return new ExternalKmsInfo();
                            }
                        },
                        (existing, replacement) -> existing
                ));

        // Keyed as "cmkId:endpoint", the same shape that buildCmkAkMap and validateCmkIdExists
        // build from a tenant's parameters.
        Map<String, KmsSecret> allKmsCredentialsMap = buildKmsCredentialMap();
        // Skips the description pass when no tenant uses OBCLOUD; buildTenantTdeInfo never reads
        // this map for any other type.
        Map<Long, KmsTdeInfo> kmsDescriptionMap = needKmsTenants.isEmpty() ? Collections.emptyMap() :
                batchBuildKmsTdeDescription(needKmsTenants, tenantExternalKmsInfoMap);

        // Descriptions do not carry an access key ID of their own. It is filled in by CMK ID from
        // a matching stored credential, and stays an empty string when there is no match.
        Map<String, String> cmkAkMap = buildCmkAkMap(tenantExternalKmsInfoMap, allKmsCredentialsMap);

        kmsDescriptionMap.values().forEach(info ->
                info.setAccessKeyId(Optional.ofNullable(cmkAkMap.get(info.getCmkId())).orElse(""))
        );

        Page<ObTenantEntity> tenantPage = PageableUtils.buildPage(targetTenants, pageable);
        // The tenant ID and name are the keys into the maps built above, so buildTenantTdeInfo
        // performs no further cluster or credential lookups.
        return tenantPage.map(tenant -> buildTenantTdeInfo(tenant, tdeParams, kmsDescriptionMap,
                tenantExternalKmsInfoMap, currentHost,
                allKmsCredentialsMap));
    }

    /**
     * Enables TDE for one tenant. Validation comes first, so the secret-key property, the
     * credential and the status change are written only for requests that pass it.
     */
    @Transactional
    @Override
    public TaskInstance enableTde(Long tenantId, EnableTdeParam param) {
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        // A null batch parameter makes the precheck read the type and KMS info from the single
        // parameter.
        enableTdePreCheck(tenant, param, null);
        // fromValue is called only after the precheck has already rejected the NONE type.
        Context context = createBaseTdeContext(tenant, tenantId,
                SecretKeyType.fromValue(param.getTdeSecretType()));

        if (SecretKeyType.OBCLOUD.getValue().equals(param.getTdeSecretType())) {
            String secretKeyStrProperty = propertyService.getProperty(OB_TENANT_KMS_TDE_SECRET_KEY);
            // The secret key is generated only while the property is empty; later OBCLOUD enables
            // reuse the stored value.
            if (StringUtils.isEmpty(secretKeyStrProperty)) {
                generateKmsSecretKey();
            }

            String kmsHost = propertyManager.getOcpAddress();
            context.put(ContextKey.CURRENT_OCP_KMS_HOST, kmsHost);

            // The credential ID goes into the Context so the submitted tasks can look up the KMS
            // credential.
            Long kmsCredentialId = updateOrCreateKmsCredential(param.getKmsInfo());
            context.put(ContextKey.KMS_CREDENTIAL_ID, kmsCredentialId);
        }

        // An empty ID list means executeEnableTdeTask updates only this one tenant's status.
        return executeEnableTdeTask(context, tenantId, Collections.emptyList());
    }

    /**
     * Enables TDE for several tenants in one task. Tenants that are not primary are dropped
     * silently instead of failing the request.
     */
    @Transactional
    @Override
    public TaskInstance batchEnableTde(BatchEnableTdeParam param) {
        List<ObTenantEntity> tenants = param.getTenantIdList().stream()
                .map(tenantDaoManager::nullSafeGetTenant)
                .filter(tenant -> tenant.getRole().equals(TenantRole.PRIMARY))
                .collect(Collectors.toList());

        // Fails when no primary tenant is left, for example when every given ID belongs to a
        // standby.
        ExceptionUtils.require(!tenants.isEmpty(),
                ErrorCodes.OB_TENANT_ENABLE_KMS_TDE_PARAM_INVALID, param.getTdeSecretType());
        // The ID list of the parameter is overwritten in place with the primary tenants only. The
        // Context and the status update both read this trimmed list; for example, [5, 7, 9] with
        // tenant 7 a standby becomes [5, 9].
        param.setTenantIdList(tenants.stream().map(ObTenantEntity::getId).collect(Collectors.toList()));

        ObTenantEntity firstTenant = tenants.get(0);
        // The precheck runs against the first primary tenant alone, so its cluster version and
        // role decide the version checks for the whole batch.
        enableTdePreCheck(firstTenant, null, param);

        log.info("Begin to batch enable TDE for {} tenants with type: {}",
                param.getTenantIdList().size(), param.getTdeSecretType());

        Context context = createBatchTdeContext(param, tenants);
        // A null single ID means only the batch status update runs, over the trimmed list.
        return executeEnableTdeTask(context, null, param.getTenantIdList());
    }

    @Override
    public EncryptionAlgorithms listAllEncryptionAlgorithms() {
        EncryptionAlgorithms algorithms = new EncryptionAlgorithms();
        algorithms.setEncryptionAlgorithms(propertyManager.getSupportedEncryptionAlgorithms());
        return algorithms;
    }

    /**
     * Creates a tablespace in the tenant, using the encryption algorithm given in the parameter.
     */
    @Override
    @Transactional
    public Tablespace createTablespace(Long tenantId, CreateTablespaceParam param) {
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);

        // check tablespace
        TenantOperator tenantOperator = userObOperatorFactory.createTenantOperator(tenant.getClusterId());
        ObTablespace tablespace = tenantOperator.getTablespace(tenant.getObTenantId(), param.getName());
        // A duplicate name is rejected before anything is created.
        ExceptionUtils.require(tablespace == null, ErrorCodes.OB_TENANT_TABLESPACE_ALREADY_EXISTS, param.getName());

        log.info("Create tablespace {} for tenant:{}", param, tenant.getName());
        ObAccessor obAccessor = obAccessorFactory.createObAccessor(tenantId);
        // Any failure from the accessor is logged and rethrown under the tablespace-create error
        // code, carrying the original message.
        try {
            obAccessor.object().createTablespace(param.getName(), param.getEncryptionAlgorithm());
        } catch (Exception e) {
            log.error("Create tablespace failed, error:{}", e.getMessage(), e);
            ExceptionUtils.throwException(ErrorCodes.OB_TENANT_TABLESPACE_CREATE_FAILED, e.getMessage());
        }

        // The tablespace is read back from the cluster, so the returned model reflects what the
        // server stored instead of the request.
        return Tablespace.of(tenantOperator.getTablespace(tenant.getObTenantId(), param.getName()));
    }

    /**
     * Fetches every encrypted tablespace of the tenant and pages the list in memory.
     */
    @Override
    public Page<Tablespace> listEncryptedTablespace(Long tenantId, Pageable pageable) {
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        TenantOperator tenantOperator = systemObOperatorFactory.createTenantOperator(tenant.getClusterId());
        List<ObTablespace> tablespaceList = tenantOperator.listEncryptedTablespace(tenant.getObTenantId());
        return PageableUtils.buildPage(tablespaceList, pageable)
                .map(Tablespace::of);
    }

    @Override
    public Page<EncryptedTable> listEncryptedTables(Long tenantId, String tablespace, Pageable pageable) {
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        TenantOperator tenantOperator = systemObOperatorFactory.createTenantOperator(tenant.getClusterId());
        ObTablespace obTablespace = tenantOperator.getTablespace(tenant.getObTenantId(), tablespace);
        // The tablespace has to exist because its ID is what filters the encrypted-table query
        // below.
        ExceptionUtils.require(obTablespace != null, ErrorCodes.OB_TENANT_TABLESPACE_NOT_EXISTS, tablespace);
        ObAccessor obAccessor = obAccessorFactory.createObAccessor(tenantId);
        List<ObEncryptedTable> obEncryptedTables = obAccessor.object()
                .listEncryptedTables(obTablespace.getTablespaceId());
        return PageableUtils.buildPage(obEncryptedTables, pageable)
                .map(EncryptedTable::of);
    }

    private void enableTdePreCheck(ObTenantEntity tenant, EnableTdeParam singleParam, BatchEnableTdeParam batchParam) {
        String tdeSecretType;
        if (singleParam != null) {
            tdeSecretType = singleParam.getTdeSecretType();
        } else {
            tdeSecretType = batchParam.getTdeSecretType();
        }
        ExceptionUtils.require(!SecretKeyType.NONE.getValue().equals(tdeSecretType),
                ErrorCodes.OB_TDE_SECRET_TYPE_NOT_SUPPORTED, tdeSecretType);
        ExceptionUtils.require(ObSdkUtils.versionAfter(tenant.getObCluster().getObVersion(), "4.0.0.0"),
                ErrorCodes.OB_CLUSTER_VERSION_NOT_VALID, tenant.getObCluster().getObClusterId(), "4.0.0.0");
        ExceptionUtils.require(tenant.getRole().equals(TenantRole.PRIMARY),
                ErrorCodes.OB_STANDBY_TENANT_ROLE_INVALID,
                tenant.getName(),
                tenant.getRole());
        if (SecretKeyType.OBCLOUD.getValue().equals(tdeSecretType)) {
            String kmsHost = propertyManager.getOcpAddress();
            KmsTdeInfo kmsTdeInfo;
            if (singleParam != null) {
                kmsTdeInfo = singleParam.getKmsInfo();
            } else {
                kmsTdeInfo = batchParam.getKmsInfo();
            }
            ExceptionUtils.require(kmsTdeInfo != null, ErrorCodes.OB_TENANT_ENABLE_KMS_TDE_PARAM_INVALID,
                    tdeSecretType);
            ExceptionUtils.require(validateObKmsVersionRange(tenant.getObCluster().getObVersion()),
                    ErrorCodes.OB_CLUSTER_VERSION_NOT_VALID, tenant.getObCluster().getObClusterId(),
                    "4.2.1.11");
            ExceptionUtils.require(kmsHost != null, ErrorCodes.OCP_KMS_HOST_NOT_FOUND, tenant.getId());
        }
    }

    /**
     * Drops the tenant named "sys", keeps only the tenants the caller may access, then applies a
     * case-sensitive substring match on the name. The name filter is skipped when the keyword is
     * null or empty.
     */
    private List<ObTenantEntity> filterTargetTenants(Long clusterId, String keyword) {
        List<ObTenantEntity> targetTenants = tenantDaoManager.listTenant(clusterId).stream()
                .filter(t -> !t.getName().equals("sys"))
                .collect(Collectors.toList());
        targetTenants = resourceFilterHelper.getAccessibleResources(ResourceType.TENANT, targetTenants,
                ObTenantEntity::getId);

        if (StringUtils.isNotEmpty(keyword)) {
            targetTenants = targetTenants.stream()
                    .filter(t -> t.getName().contains(keyword))
                    .collect(Collectors.toList());
        }
        return targetTenants;
    }

    /**
     * Decides the TDE state in three cases. With no tde_method row the tenant is reported as NONE,
     * disabled and VALID. A method other than OBCLOUD is reported as VALID. For OBCLOUD a KMS
     * description is attached, and the KMS check runs only for primary tenants.
     */
    private TenantTdeInfo buildTenantTdeInfo(ObTenantEntity tenant, Map<String, List<ObTenantParameter>> tdeParams,
            Map<Long, KmsTdeInfo> kmsDescriptionMap,
            Map<String, ExternalKmsInfo> tenantExternalKmsInfoMap,
            String currentHost,
            Map<String, KmsSecret> allKmsCredentialsMap) {
        TenantTdeInfo tenantTdeInfo = new TenantTdeInfo();
        tenantTdeInfo.setTenantId(tenant.getId());
        tenantTdeInfo.setObTenantId(tenant.getObTenantId());
        tenantTdeInfo.setTenantName(tenant.getName());
        tenantTdeInfo.setObVersion(tenant.getObCluster().getObVersion());
        tenantTdeInfo.setTenantRole(tenant.getRole());
        tenantTdeInfo.setStatus(tenant.getStatus());

        List<ObTenantParameter> parameters = tdeParams.get(tenant.getName());
        if (CollectionUtils.isEmpty(parameters)) {
            tenantTdeInfo.setSecretKeyType(SecretKeyType.NONE);
            tenantTdeInfo.setTdeEnabled(false);
            tenantTdeInfo.setKmsValidType(KmsTdeInfoValidateResult.VALID);
            return tenantTdeInfo;
        }

        SecretKeyType secretKeyType = SecretKeyType.fromValue(parameters.get(0).getValue());
        tenantTdeInfo.setSecretKeyType(secretKeyType);
        // NONE is the only type that counts as disabled; every other value of fromValue counts as
        // enabled.
        tenantTdeInfo.setTdeEnabled(!SecretKeyType.NONE.equals(secretKeyType));

        if (!SecretKeyType.OBCLOUD.equals(secretKeyType)) {
            tenantTdeInfo.setKmsValidType(KmsTdeInfoValidateResult.VALID);
            return tenantTdeInfo;
        }
        // An OBCLOUD tenant that has no built description, for example one missing
        // external_kms_info, gets an empty KmsTdeInfo instead of null.
        tenantTdeInfo.setKmsDescription(Optional.ofNullable(kmsDescriptionMap.get(tenant.getId()))
                .orElseGet(KmsTdeInfo::new));

        // Standby tenants are always reported as VALID, without any host or CMK check.
        if (tenant.getRole().equals(TenantRole.PRIMARY)) {
            KmsTdeInfoValidateResult kmsValidType = verifyTenantKmsTdeInfo(tenant.getName(),
                    tenantExternalKmsInfoMap, currentHost, allKmsCredentialsMap);
            tenantTdeInfo.setKmsValidType(kmsValidType);
        } else {
            tenantTdeInfo.setKmsValidType(KmsTdeInfoValidateResult.VALID);
        }

        return tenantTdeInfo;
    }

    /**
     * Produces descriptions keyed by tenant ID. A tenant is skipped, with only a warning, when it
     * has no KMS info or an empty CMK ID, so the result can hold fewer entries than the input
     * list.
     */
    private Map<Long, KmsTdeInfo> batchBuildKmsTdeDescription(List<ObTenantEntity> tenantEntities,
            Map<String, ExternalKmsInfo> tenantExternalKmsInfoMap) {
        if (CollectionUtils.isEmpty(tenantEntities)) {
            return new HashMap<>();
        }

        Map<Long, KmsTdeInfo> result = new HashMap<>();

        for (ObTenantEntity tenant : tenantEntities) {
            ExternalKmsInfo externalKmsInfo = tenantExternalKmsInfoMap.get(tenant.getName());
            if (externalKmsInfo == null) {
                log.warn("Tenant {} in cluster {} does not have external_kms_info parameter",
                        tenant.getName(), tenant.getObCluster().getName());
                continue;
            }

            // The parse result can be null; convertToTargetKmsDescription fills in default values
            // in that case.
            KmsAKInfo akInfo = KmsKeyUtils.parseKmsAK(externalKmsInfo.getAccessKeyId());
            String tdeCmkId = externalKmsInfo.getTdeCmkId();

            if (!StringUtils.isEmpty(tdeCmkId)) {
                result.put(tenant.getId(), convertToTargetKmsDescription(akInfo, tdeCmkId));
            } else {
                log.warn("Tenant {} in cluster {} does not have valid kms provider or tde cmk id",
                        tenant.getName(), tenant.getObCluster().getName());
            }
        }

        return result;
    }

    /**
     * Maps each CMK ID to the access key ID of the stored credential whose "cmkId:endpoint" key
     * matches a tenant's KMS info. Entries lacking an endpoint, a CMK ID or a stored access key ID
     * are skipped.
     */
    private Map<String, String> buildCmkAkMap(
            Map<String, ExternalKmsInfo> tenantExternalKmsInfoMap,
            Map<String, KmsSecret> allKmsCredentialsMap) {

        Map<String, String> cmkAkMap = new HashMap<>();

        tenantExternalKmsInfoMap.forEach((tenantName, externalKmsInfo) -> {
            if (externalKmsInfo == null) {
                return;
            }

            KmsAKInfo akInfo = KmsKeyUtils.parseKmsAK(externalKmsInfo.getAccessKeyId());
            String endpoint = akInfo != null ? akInfo.getEndpoint() : null;
            String tdeCmkId = externalKmsInfo.getTdeCmkId();

            if (StringUtils.isNotEmpty(endpoint) && StringUtils.isNotEmpty(tdeCmkId)) {
                // For example, CMK ID "c1" with endpoint "e1" gives the key "c1:e1".
                String metaKey = tdeCmkId + ":" + endpoint;
                KmsSecret kmsSecret = allKmsCredentialsMap.get(metaKey);

                if (kmsSecret != null && StringUtils.isNotEmpty(kmsSecret.getAccessKeyId())) {
                    // The key is the CMK ID alone, so when several tenants share one CMK ID the
                    // first match in this map's iteration order is kept.
                    cmkAkMap.putIfAbsent(tdeCmkId, kmsSecret.getAccessKeyId());
                }
            }
        });

        return cmkAkMap;
    }

    /**
     * Never leaves a field null: the strings default to "" and the provider defaults to the value
     * of KmsProviderType.NONE, whether akInfo is null or only some of its fields are.
     */
    private KmsTdeInfo convertToTargetKmsDescription(KmsAKInfo akInfo, String cmkId) {
        KmsTdeInfo targetKmsDescription = new KmsTdeInfo();

        if (akInfo != null) {
            targetKmsDescription.setEndpoint(Optional.ofNullable(akInfo.getEndpoint()).orElse(""));
            targetKmsDescription.setRegion(Optional.ofNullable(akInfo.getRegion()).orElse(""));
            targetKmsDescription.setKmsProvider(
                    Optional.ofNullable(akInfo.getKmsProvider()).orElse(KmsProviderType.NONE.getValue()));
            targetKmsDescription.setAccessKeySecretVersion(
                    Optional.ofNullable(akInfo.getAccessKeySecretVersion()).orElse(""));
        } else {
            targetKmsDescription.setEndpoint("");
            targetKmsDescription.setRegion("");
            targetKmsDescription.setKmsProvider(KmsProviderType.NONE.getValue());
            targetKmsDescription.setAccessKeySecretVersion("");
        }

        targetKmsDescription.setCmkId(Optional.ofNullable(cmkId).orElse(""));
        return targetKmsDescription;
    }

    private Context createBatchTdeContext(BatchEnableTdeParam param, List<ObTenantEntity> tenants) {
        Context context = new Context();
        context.putLongList(ContextKey.TENANT_IDS, param.getTenantIdList());
        context.put(ContextKey.TENANT_TDE_METHOD, param.getTdeSecretType());

        ObTenantEntity firstTenant = tenants.get(0);
        context.put(ContextKey.CLUSTER_ID, firstTenant.getClusterId());
        context.put(ContextKey.CLUSTER_NAME, firstTenant.getObCluster().getName());

        context.put(ContextKey.TARGET_TENANT_STATUS, TenantStatus.NORMAL.getValue());

        if (ObSdkUtils.versionBefore(firstTenant.getObCluster().getObVersion(), "4.2.0.0")) {
            List<Long> tenantIds = tenants.stream()
                    .map(ObTenantEntity::getId)
                    .collect(Collectors.toList());
            context.putLongList(ContextKey.ENABLE_TDE_TENANT_IDS, tenantIds);
            return context;
        }

        boolean mcMode = ocpClusterProperty.isMultiClusterModeEnabled();
        if (!mcMode) {
            List<Long> allTenantIds = tenants.stream()
                    .flatMap(tenant -> tenantOperatorHelper.findSubtreeTenants(tenant).stream())
                    .map(ObTenantEntity::getId)
                    .collect(Collectors.toList());
            context.putLongList(ContextKey.ENABLE_TDE_TENANT_IDS, allTenantIds);
        } else {
            // The subtree keys are stored as JSON strings, because the Context list is filled
            // through putList with strings.
            List<McTenantKey> allMcTenantKeys = tenants.stream()
                    .flatMap(tenant -> mcObTenantOperationAdapter.findSubtreeTenants(tenant).stream())
                    .toList();

            context.putList(ContextKey.MC_ENABLE_TDE_TENANT_KEYS, allMcTenantKeys.stream()
                    .map(JsonUtils::toJsonString)
                    .collect(Collectors.toList()));
        }

        if (SecretKeyType.OBCLOUD.getValue().equals(param.getTdeSecretType())) {
            addBatchKmsTdeParams(context, param);
        }

        return context;
    }

    /**
     * The batch counterpart of the OBCLOUD steps in enableTde. It ensures the secret-key property
     * exists, records the OCP address, and stores the credential ID in the Context.
     */
    private void addBatchKmsTdeParams(Context context, BatchEnableTdeParam param) {
        List<Long> tenantIds = param.getTenantIdList();
        if (tenantIds.isEmpty()) {
            return;
        }

        String secretKeyStrProperty = propertyService.getProperty(OB_TENANT_KMS_TDE_SECRET_KEY);
        if (StringUtils.isEmpty(secretKeyStrProperty)) {
            generateKmsSecretKey();
        }

        String kmsHost = propertyManager.getOcpAddress();
        // The OCP address is read again here, after the precheck, and the request fails if it is
        // missing.
        ExceptionUtils.require(kmsHost != null, ErrorCodes.OCP_KMS_HOST_NOT_FOUND);
        context.put(ContextKey.CURRENT_OCP_KMS_HOST, kmsHost);

        Long kmsCredentialId = updateOrCreateKmsCredential(param.getKmsInfo());
        context.put(ContextKey.KMS_CREDENTIAL_ID, kmsCredentialId);

        log.info("Successfully sync KMS Credentials for all {} tenants in batch operation.", tenantIds.size());
    }

    /**
     * Writes a KMS credential from the request's KMS info and returns its ID. The name depends
     * only on the provider and the CMK ID, for example provider "p" with CMK "c1" gives
     * "kms-p-c1", so repeated requests for the same pair produce the same name.
     */
    private Long updateOrCreateKmsCredential(KmsTdeInfo kmsTdeInfo) {
        KmsCredentialProperty kmsCredentialProperty = KmsCredentialProperty.builder()
                .kmsProvider(kmsTdeInfo.getKmsProvider())
                .cmkId(kmsTdeInfo.getCmkId())
                .endpoint(kmsTdeInfo.getEndpoint())
                .accessKeyId(kmsTdeInfo.getAccessKeyId())
                .accessKeySecret(kmsTdeInfo.getAccessKeySecret())
                .accessKeySecretVersion(kmsTdeInfo.getAccessKeySecretVersion())
                .region(kmsTdeInfo.getRegion())
                .build();

        CreateCredentialParam param = new CreateCredentialParam();
        param.setTargetType(AccessTargetType.KMS);
        param.setName("kms-" + kmsTdeInfo.getKmsProvider() + "-" + kmsTdeInfo.getCmkId());
        param.setDescription("create or update tenant kms credential");
        param.setKmsCredentialProperty(kmsCredentialProperty);
        Credential kmsCredential = credentialService.createOrReplaceCredential(param);
        return kmsCredential.getId();
    }

    /**
     * Builds the single-tenant Context. TENANT_IDS holds only this tenant and drives the
     * master-key and status tasks, while the enable list depends on version and mode exactly as in
     * createBatchTdeContext.
     */
    private Context createBaseTdeContext(ObTenantEntity tenant, Long tenantId, SecretKeyType tdeSecretType) {
        Context context = new Context();
        context.put(ContextKey.CLUSTER_ID, tenant.getClusterId());
        context.put(ContextKey.CLUSTER_NAME, tenant.getObCluster().getName());
        context.put(ContextKey.TENANT_ID, tenantId);
        context.put(ContextKey.TARGET_TENANT_STATUS, TenantStatus.NORMAL.getValue());
        context.put(ContextKey.TENANT_TDE_METHOD, tdeSecretType.getValue());
        context.putLongList(ContextKey.TENANT_IDS, Collections.singletonList(tenantId));

        if (ObSdkUtils.versionBefore(tenant.getObCluster().getObVersion(), "4.2.0.0")) {
            context.putLongList(ContextKey.ENABLE_TDE_TENANT_IDS, Lists.newArrayList(tenant.getId()));
            return context;
        }

        boolean mcMode = ocpClusterProperty.isMultiClusterModeEnabled();
        if (!mcMode) {
            List<ObTenantEntity> standbyTenants = tenantOperatorHelper.findSubtreeTenants(tenant);
            context.putLongList(ContextKey.ENABLE_TDE_TENANT_IDS,
                    standbyTenants.stream().map(ObTenantEntity::getId).collect(Collectors.toList()));
        } else {
            List<McTenantKey> standbyTenants = mcObTenantOperationAdapter.findSubtreeTenants(tenant);
            context.putList(ContextKey.MC_ENABLE_TDE_TENANT_KEYS, standbyTenants.stream()
                    .map(JsonUtils::toJsonString)
                    .collect(Collectors.toList()));
        }

        return context;
    }

    /**
     * Chains the enable tasks. The two enable steps take !mcMode and mcMode respectively, so the
     * step that applies follows the same multi-cluster flag that chose which Context key was
     * filled. Master-key generation and the final status update then run over TENANT_IDS.
     */
    private TaskInstance executeEnableTdeTask(Context context, Long tenantId, List<Long> tenantIds) {
        boolean mcMode = ocpClusterProperty.isMultiClusterModeEnabled();
        TemplateBuilder builder = new TemplateBuilder().name("Enable tenant tde")
                .andThen(new PrepareOperateTenantTask())
                .andThen(new EnableTenantTdeTask(), ContextKey.ENABLE_TDE_TENANT_IDS, !mcMode)
                .andThen(new McEnableTenantTdeTask(), ContextKey.MC_ENABLE_TDE_TENANT_KEYS, mcMode)
                .andThen(new GenerateMasterSecretKeyTask(), ContextKey.TENANT_IDS)
                .andThen(new UpdateTenantStatusTask(), ContextKey.TENANT_IDS);

        // Status moves to TDE_ENABLING before submission, and UpdateTenantStatusTask later reads
        // TARGET_TENANT_STATUS, which is NORMAL, from the Context.
        if (Objects.nonNull(tenantId)) {
            tenantDaoManager.updateStatus(tenantId, TenantStatus.TDE_ENABLING);
        }

        // In the batch path the single ID is null, and this list carries the tenants instead.
        if (!tenantIds.isEmpty()) {
            tenantDaoManager.batchUpdateTenantStatus(tenantIds, TenantStatus.TDE_ENABLING);
        }

        return taskInstanceManager.submitManualTask(builder.build(), context);
    }

    private boolean validateObKmsVersionRange(String currentVersion) {
        boolean inRange0 = ObSdkUtils.versionBetween(currentVersion, "4.2.1.11", "4.2.2");
        boolean inRange1 = ObSdkUtils.versionBetween(currentVersion, "4.2.5.4", "4.3.0");
        boolean inRange2 = ObSdkUtils.versionAfter(currentVersion, "4.3.5.2");
        return inRange0 || inRange1 || inRange2;
    }

    /**
     * Returns false, with a warning, when the current OCP address is empty, when the tenant has no
     * KMS info, or when its KMS host is empty. It returns true only when the recorded host equals
     * the current address by exact string comparison.
     */
    private boolean validateKmsHost(String tenantName,
            Map<String, ExternalKmsInfo> tenantExternalKmsInfoMap,
            String currentHost) {
        if (StringUtils.isEmpty(currentHost)) {
            log.warn("Current OCP host is empty, cannot validate KMS host for tenant: {}", tenantName);
            return false;
        }

        ExternalKmsInfo externalKmsInfo = tenantExternalKmsInfoMap.get(tenantName);

        if (externalKmsInfo == null) {
            log.warn("validateKmsHost External KMS info is empty for tenant: {}", tenantName);
            return false;
        }

        if (StringUtils.isEmpty(externalKmsInfo.getKmsHost())) {
            log.warn("KMS host is empty in external_kms_info for tenant: {}", tenantName);
            return false;
        }

        boolean isValid = currentHost.equals(externalKmsInfo.getKmsHost());
        if (!isValid) {
            log.warn("KMS host mismatch for tenant: {}, current: {}, external: {}",
                    tenantName, currentHost, externalKmsInfo.getKmsHost());
            return false;
        }

        return true;
    }

    /**
     * Collects every KMS credential that carries a KmsSecret and keys it as "cmkId:kmsEndpoint".
     * When two credentials share a key, the first one is kept.
     */
    private Map<String, KmsSecret> buildKmsCredentialMap() {
        List<Credential> allKmsCredentials = credentialService.listCredentials(AccessTargetType.KMS);

        return allKmsCredentials.stream()
                .map(Credential::getKmsSecret)
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(
                        info -> info.getCmkId() + ":" + info.getKmsEndpoint(),
                        info -> info,
                        (existing, replacement) -> existing
                ));
    }

    /**
     * The host is checked before the CMK, so a tenant failing both checks reports
     * KMS_HOST_INVALID.
     */
    private KmsTdeInfoValidateResult verifyTenantKmsTdeInfo(String tenantName,
            Map<String, ExternalKmsInfo> tenantExternalKmsInfoMap,
            String currentHost,
            Map<String, KmsSecret> allKmsCredentialsMap) {
        if (!validateKmsHost(tenantName, tenantExternalKmsInfoMap, currentHost)) {
            return KmsTdeInfoValidateResult.KMS_HOST_INVALID;
        }

        if (!validateCmkIdExists(tenantName, tenantExternalKmsInfoMap, allKmsCredentialsMap)) {
            return KmsTdeInfoValidateResult.CMK_NOT_EXISTS;
        }

        return KmsTdeInfoValidateResult.VALID;
    }

    /**
     * Needs the KMS info, a non-empty CMK ID and a non-empty access key ID. The endpoint is parsed
     * out of the access key ID and must not be empty, and "cmkId:endpoint" must then match a
     * stored credential.
     */
    private boolean validateCmkIdExists(String tenantName,
            Map<String, ExternalKmsInfo> tenantExternalKmsInfoMap,
            Map<String, KmsSecret> allKmsCredentialsMap) {
        ExternalKmsInfo externalKmsInfo = tenantExternalKmsInfoMap.get(tenantName);
        if (externalKmsInfo == null) {
            log.warn("validateCmkIdExists external_kms_info is empty for tenant: {}", tenantName);
            return false;
        }

        if (StringUtils.isEmpty(externalKmsInfo.getTdeCmkId())) {
            log.warn("CmkId is empty in external_kms_info for tenant: {}", tenantName);
            return false;
        }

        if (StringUtils.isEmpty(externalKmsInfo.getAccessKeyId())) {
            log.warn("AccessKeyId is empty in external_kms_info for tenant: {}", tenantName);
            return false;
        }

        KmsAKInfo akInfo = KmsKeyUtils.parseKmsAK(externalKmsInfo.getAccessKeyId());
        String endpoint = akInfo != null ? akInfo.getEndpoint() : null;
        if (StringUtils.isEmpty(endpoint)) {
            log.warn("Failed to extract KMS endpoint from accessKeyId for tenant: {}", tenantName);
            return false;
        }

        String key = externalKmsInfo.getTdeCmkId() + ":" + endpoint;
        KmsSecret kmsSecret = allKmsCredentialsMap.get(key);

        if (Objects.isNull(kmsSecret)) {
            log.warn("CMK ID {} not found in KMS endpoint {} for tenant: {}",
                    externalKmsInfo.getTdeCmkId(), endpoint, tenantName);
            return false;
        }

        return true;
    }

    /**
     * Encrypts a new secret key and saves it as a PRIVATE property. Any failure is logged and
     * rethrown as an UnexpectedException with the key-generation error code, which stops the
     * enable request that triggered it.
     */
    private void generateKmsSecretKey() {
        try {
            String encryptedSecretKey = KmsKeyUtils.encryptSecretKey();
            propertyService.saveProperty(OB_TENANT_KMS_TDE_SECRET_KEY,
                    encryptedSecretKey,
                    VisibleLevel.PRIVATE);
            propertyService.getProperty(OB_TENANT_KMS_TDE_SECRET_KEY);
        } catch (Exception e) {
            log.error("Failed to generate kms secret key, errMsg:{}", e.getMessage(), e);
            throw new UnexpectedException(ErrorCodes.KMS_SECRET_KEY_GENERATE_FAILED, e.getMessage());
        }
    }
}
