/*
 * Manages audit settings and audit trails of Oracle-mode tenants. Each public method first
 * resolves the cluster and the tenant by id and requires Oracle mode, and only then works through
 * an accessor built by the factory for that tenant. enable and disable write tenant parameters,
 * and status reads those parameters back along with the current audit options. listAuditTrails
 * returns one page of trails for a time window. config turns each request entry into a statement
 * or object command and applies it through an accessor opened as the auditor user, but only after
 * a credential for that user has been found.
 */
package com.veldevel.ocp.obops.internal.audit;

import com.google.common.collect.Lists;
import com.veldevel.ocp.common.lang.pattern.Standard;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.audit.ObOracleAuditService;
import com.veldevel.ocp.obops.audit.param.ObAuditTrailQueryRequest;
import com.veldevel.ocp.obops.audit.param.ObOracleAuditConfigRequest;
import com.veldevel.ocp.obops.audit.param.ObOracleAuditEnableRequest;
import com.veldevel.ocp.obops.internal.audit.model.ObOracleAuditType;
import com.veldevel.ocp.obsdk.accessor.ObAccessor;
import com.veldevel.ocp.obsdk.accessor.ObOracleAuditAccessor;
import com.veldevel.ocp.obsdk.accessor.ParameterAccessor;
import com.veldevel.ocp.obsdk.accessor.audit.model.ObOracleAuditObjectOption;
import com.veldevel.ocp.obsdk.accessor.audit.model.ObOracleAuditStatementOption;
import com.veldevel.ocp.obsdk.accessor.audit.model.ObOracleAuditStatus;
import com.veldevel.ocp.obsdk.accessor.audit.model.ObOracleAuditTrail;
import com.veldevel.ocp.obsdk.accessor.audit.model.ObOracleAuditTrailType;
import com.veldevel.ocp.obsdk.accessor.audit.model.ObOracleAuditWhenever;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObParameter;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.SearchCredentialParam;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class ObOracleAuditServiceImpl implements ObOracleAuditService {

    /**
     * User name used both to search for the stored credential and to open the accessor that config
     * uses.
     */
    public static final String AUDITOR_NAME = "ORAAUDITOR";

    @Autowired
    private ObClusterRepository clusterRepo;
    @Autowired
    private ObTenantRepository tenantRepo;
    @Autowired
    private ObAccessorFactory accessorFactory;
    @Autowired
    private AuthenticationFacade authentication;
    @Autowired
    private CredentialService credentialService;

    /**
     * Checks run in a fixed order before func runs: cluster exists, then tenant exists, then
     * tenant mode is ORACLE. The first failing check throws its error code.
     */
    private void run(Long clusterId, Long tenantId, BiConsumer<ObClusterEntity, ObTenantEntity> func) {
        ObClusterEntity cluster = clusterRepo.findById(clusterId)
                .orElseThrow(() -> ErrorCodes.OB_CLUSTER_ID_NOT_FOUND.exception(clusterId));
        ObTenantEntity tenant = tenantRepo.findById(tenantId)
                .orElseThrow(() -> ErrorCodes.OB_TENANT_ID_NOT_FOUND.exception(tenantId));
        ExceptionUtils.require(tenant.getMode() == TenantMode.ORACLE, ErrorCodes.OB_AUDIT_ORA_TENANT_MODE_INVALID);
        func.accept(cluster, tenant);
    }

    /**
     * Value-returning form of run with the same three checks; listAuditTrails and status use it.
     */
    private <R> R run(Long clusterId, Long tenantId, BiFunction<ObClusterEntity, ObTenantEntity, R> func) {
        ObClusterEntity cluster = clusterRepo.findById(clusterId)
                .orElseThrow(() -> ErrorCodes.OB_CLUSTER_ID_NOT_FOUND.exception(clusterId));
        ObTenantEntity tenant = tenantRepo.findById(tenantId)
                .orElseThrow(() -> ErrorCodes.OB_TENANT_ID_NOT_FOUND.exception(tenantId));
        ExceptionUtils.require(tenant.getMode() == TenantMode.ORACLE, ErrorCodes.OB_AUDIT_ORA_TENANT_MODE_INVALID);
        return func.apply(cluster, tenant);
    }

    /**
     * Any exception from the credential search is reported as the same "credential not exists"
     * error as an empty result. The error carries the current user name, the cluster name and the
     * tenant name, and func runs only when at least one credential is found.
     */
    private void runIfAuditorCredentialProvided(Long clusterId, Long tenantId,
            BiConsumer<ObClusterEntity, ObTenantEntity> func) {
        run(clusterId, tenantId, (cluster, tenant) -> {
            List<Credential> credentials;
            try {
                SearchCredentialParam param =
                        SearchCredentialParam.ob(cluster.getName(), tenant.getName(), AUDITOR_NAME);
                credentials = credentialService.listCredentials(param);
            } catch (Exception e) {
                throw ErrorCodes.OB_AUDIT_ORA_AUDITOR_CREDENTIAL_NOT_EXISTS.exception(authentication.currentUserName(),
                        cluster.getName(), tenant.getName());
            }
            if (CollectionUtils.isEmpty(credentials)) {
                throw ErrorCodes.OB_AUDIT_ORA_AUDITOR_CREDENTIAL_NOT_EXISTS.exception(authentication.currentUserName(),
                        cluster.getName(), tenant.getName());
            }
            func.accept(cluster, tenant);
        });
    }

    @Override
    public void enable(Long clusterId, Long tenantId, ObOracleAuditEnableRequest request) {
        // The trail type is parsed before run, so an invalid auditTrail value fails before any
        // cluster or tenant lookup.
        ObOracleAuditTrailType type = ObOracleAuditTrailType.from(request.auditTrail);
        run(clusterId, tenantId, (cluster, tenant) -> {
            // Uses the accessor's default user, not AUDITOR_NAME. audit_sys_operations is written
            // first, then audit_trail.
            ParameterAccessor accessor = accessorFactory.createObAccessor(tenantId).parameter();
            accessor.setParameter("audit_sys_operations", "true");
            accessor.setParameter("audit_trail", type.value);
        });
    }

    @Override
    public void disable(Long clusterId, Long tenantId) {
        run(clusterId, tenantId, (cluster, tenant) -> {
            ParameterAccessor accessor = accessorFactory.createObAccessor(tenantId).parameter();
            // Only audit_sys_operations is switched off; audit_trail keeps whatever value it had.
            accessor.setParameter("audit_sys_operations", "false");
        });
    }

    @Override
    public void config(Long clusterId, Long tenantId, ObOracleAuditConfigRequest request) {
        ExceptionUtils.require(CollectionUtils.isNotEmpty(request.entries),
                ErrorCodes.OB_AUDIT_ORA_CONFIG_ENTRIES_EMPTY);
        // Guava's Lists.transform returns a lazy view. The conversion below, with its validation,
        // runs entry by entry inside the forEach, after the credential check has passed.
        List<ConfigRequest> entries = Lists.transform(request.entries, entry -> {
            // When an entry has both parts, statement wins and object is ignored.
            if (entry.statement != null) {
                return new ConfigStatementRequest(entry);
            } else if (entry.object != null) {
                return new ConfigObjectRequest(entry);
            } else {
                throw ErrorCodes.OB_AUDIT_ORA_CONFIG_EMPTY.exception();
            }
        });

        runIfAuditorCredentialProvided(clusterId, tenantId, (cluster, tenant) -> {
            ObOracleAuditAccessor accessor = accessorFactory.createObAccessor(tenantId, AUDITOR_NAME).oracleAudit();
            entries.forEach(it -> it.apply(accessor));
        });
    }

    @Override
    public Page<ObOracleAuditTrail> listAuditTrails(ObAuditTrailQueryRequest request, Pageable pageable) {
        // Requires start strictly before end, so an empty window with equal times is rejected.
        ExceptionUtils.require(request.startTime.compareTo(request.endTime) < 0,
                ErrorCodes.COMMON_START_END_TIME_NOT_VALID);
        return run(request.clusterId, request.tenantId, (cluster, tenant) -> {
            ObOracleAuditAccessor accessor = accessorFactory.createObAccessor(request.tenantId).oracleAudit();
            // Limit is the page size and offset is the page's absolute row offset. For example,
            // page 2 with size 20 gives limit 20 and offset 40.
            Long limit = (long) pageable.getPageSize();
            Long offset = pageable.getOffset();
            List<ObOracleAuditTrail> trails = accessor.listTrails(
                    request.startTime, request.endTime, request.username, request.actionName, limit, offset);
            return new PageImpl<ObOracleAuditTrail>(trails, pageable, 0L);
        });
    }

    @Override
    public ObOracleAuditStatus status(Long clusterId, Long tenantId) {
        return run(clusterId, tenantId, (cluster, tenant) -> {
            ObAccessor accessor = accessorFactory.createObAccessor(tenantId);
            ObOracleAuditAccessor auditAcc = accessor.oracleAudit();
            ParameterAccessor clusterAcc = accessor.parameter();

            return ObOracleAuditStatus.builder()
                    .auditTrail(Standard.let(clusterAcc.listParametersLike("audit_trail"), it -> {
                        if (CollectionUtils.isNotEmpty(it)) {
                            return it.get(0).getValue();
                        }
                        return "";
                    }))
                    .auditSysOperations(Standard.let(clusterAcc.listParametersLike("audit_sys_operations"), it -> {
                        if (CollectionUtils.isNotEmpty(it)) {
                            return Boolean.valueOf(it.get(0).getValue());
                        }
                        return false;
                    }))
                    .defOpts(auditAcc.getDefAuditOpts())
                    .stmtOpts(auditAcc.listStmtAuditOpts())
                    .objectOpts(auditAcc.listObjectAuditOpts())
                    .build();
        });
    }

    /**
     * Base of one config command, holding the fields shared by statement and object entries.
     * whenever becomes WHEN_SUCCESSFUL for successful=true, WHEN_NOT_SUCCESSFUL for false, and is
     * passed on as null when absent.
     */
    static abstract class ConfigRequest {
        final ObOracleAuditType type;
        final ObOracleAuditWhenever whenever;

        ConfigRequest(ObOracleAuditConfigRequest.Entry entry) {
            this.type = ObOracleAuditType.from(entry.type);
            if (entry.whenever != null && entry.whenever.successful != null) {
                if (entry.whenever.successful) {
                    this.whenever = ObOracleAuditWhenever.WHEN_SUCCESSFUL;
                } else {
                    this.whenever = ObOracleAuditWhenever.WHEN_NOT_SUCCESSFUL;
                }
            } else {
                this.whenever = null;
            }
        }

        abstract void apply(ObOracleAuditAccessor accessor);
    }

    /**
     * Statement entry: either all statements or one operation, optionally limited to byUser.
     */
    static class ConfigStatementRequest extends ConfigRequest {
        final boolean all;
        final ObOracleAuditStatementOption operation;
        final String user;

        ConfigStatementRequest(ObOracleAuditConfigRequest.Entry entry) {
            super(entry);
            // A null all flag counts as false, so the operation is then parsed and required by
            // ObOracleAuditStatementOption.from.
            if (entry.statement.all != null && entry.statement.all) {
                this.all = true;
                this.operation = null;
            } else {
                this.all = false;
                this.operation = ObOracleAuditStatementOption.from(entry.statement.operation);
            }
            this.user = entry.statement.byUser;
        }

        @Override
        void apply(ObOracleAuditAccessor accessor) {
            if (all) {
                // Lists.newArrayList(user) always builds a one-element list, even when byUser is
                // null.
                accessor.auditAll(type.audit, Lists.newArrayList(user), whenever);
            } else {
                accessor.audit(type.audit, Lists.newArrayList(operation), Lists.newArrayList(user), whenever);
            }
        }
    }

    /**
     * Object entry: all operations or one operation on the named object. The name "default", in
     * any case, takes no owner.
     */
    static class ConfigObjectRequest extends ConfigRequest {
        final boolean all;
        final ObOracleAuditObjectOption operation;
        final String owner;
        final String obj;

        ConfigObjectRequest(ObOracleAuditConfigRequest.Entry entry) {
            super(entry);
            if (entry.object.all != null && entry.object.all) {
                this.all = true;
                this.operation = null;
            } else {
                this.all = false;
                this.operation = ObOracleAuditObjectOption.from(entry.object.operation);
            }
            // The object name must be non-blank before the "default" check runs, and the error
            // carries the given name.
            ExceptionUtils.require(StringUtils.isNotBlank(entry.object.name),
                    ErrorCodes.OB_AUDIT_ORA_OBJECT_NAME_INVALID, entry.object.name);
            this.obj = entry.object.name;
            // Owner is only required for a named object. For "default" it is set to null whatever
            // the request holds.
            if (StringUtils.equalsIgnoreCase("default", entry.object.name)) {
                this.owner = null;
            } else {
                ExceptionUtils.require(StringUtils.isNotBlank(entry.object.owner),
                        ErrorCodes.OB_AUDIT_ORA_OBJECT_OWNER_INVALID, entry.object.owner);
                this.owner = entry.object.owner;
            }
        }

        @Override
        void apply(ObOracleAuditAccessor accessor) {
            if (all) {
                // A default object is passed as the literal "DEFAULT" with a null owner whatever
                // case the request used, so "Default" is sent as "DEFAULT".
                if (StringUtils.equalsIgnoreCase("default", obj)) {
                    accessor.auditAll(type.audit, null, "DEFAULT", whenever);
                } else {
                    accessor.auditAll(type.audit, owner, obj, whenever);
                }
            } else {
                if (StringUtils.equalsIgnoreCase("default", obj)) {
                    accessor.audit(type.audit, Lists.newArrayList(operation), null, "DEFAULT", whenever);
                } else {
                    accessor.audit(type.audit, Lists.newArrayList(operation), owner, obj, whenever);
                }
            }
        }
    }

}
