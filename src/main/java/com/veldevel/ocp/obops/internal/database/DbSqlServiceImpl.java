/*
 * Runs ad hoc SQL against a cluster's sys tenant or a given tenant, as either a row-returning
 * query or an update. Each entry point first checks the global enable switch and loads the tenant.
 * The query paths then resolve the execution user before validating the SQL. Validation parses the
 * text in the tenant's mode, demands exactly one recognized statement, and requires its type to be
 * on the configured whitelist. Only after all checks pass is an accessor or operator created and
 * the SQL sent.
 */
package com.veldevel.ocp.obops.internal.database;

import com.veldevel.ocp.common.sql.SQLSyntaxErrorException;
import com.veldevel.ocp.common.sql.SqlType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.database.DbSqlService;
import com.veldevel.ocp.obops.database.model.ExecuteTenantSqlParam;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.accessor.ObAccessor;
import com.veldevel.ocp.obsdk.model.Table;
import com.veldevel.ocp.obsdk.operator.SqlExecuteOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class DbSqlServiceImpl implements DbSqlService {

    @Autowired
    private TenantDaoManager tenantDaoManager;

    @Autowired
    private UserObOperatorFactory obOperatorFactory;

    @Autowired
    private ObAccessorFactory obAccessorFactory;

    @Autowired
    private DbSqlProperties dbSqlProperties;

    @Override
    public Table executeSysTenantQuery(Long clusterId, ExecuteTenantSqlParam param) {
        checkSqlExecuteEnabled();
        ObTenantEntity tenantEntity = tenantDaoManager.getSysTenant(clusterId);
        // The user is resolved before the SQL is checked, so an unknown user is reported even when
        // the SQL is also invalid.
        String executionUser = resolveExecutionUser(param.getExecutionUser());
        checkSql(tenantEntity, param.getSqlText());
        ObAccessor obAccessor = obAccessorFactory.createObAccessor(tenantEntity.getId(), executionUser);
        // Passes the configured row cap so a large result set is truncated to maxRowsLimit rows.
        return obAccessor.sqlExecute().query(param.getSqlText(), dbSqlProperties.getMaxRowsLimit());
    }

    @Override
    public void executeSysTenantUpdate(Long clusterId, ExecuteTenantSqlParam param) {
        checkSqlExecuteEnabled();
        ObTenantEntity tenantEntity = tenantDaoManager.getSysTenant(clusterId);
        checkSql(tenantEntity, param.getSqlText());
        // Update runs through a cluster-level operator built from the cluster id, with no
        // execution user resolved.
        SqlExecuteOperator operator = obOperatorFactory.createSqlExecuteOperator(clusterId);
        operator.update(param.getSqlText());
    }

    @Override
    public Table executeTenantQuery(Long tenantId, ExecuteTenantSqlParam param) {
        checkSqlExecuteEnabled();
        ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        String executionUser = resolveExecutionUser(param.getExecutionUser());
        checkSql(tenantEntity, param.getSqlText());
        ObAccessor obAccessor = obAccessorFactory.createObAccessor(tenantId, executionUser);
        return obAccessor.sqlExecute().query(param.getSqlText(), dbSqlProperties.getMaxRowsLimit());
    }

    @Override
    public void executeTenantUpdate(Long tenantId, ExecuteTenantSqlParam param) {
        checkSqlExecuteEnabled();
        ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        checkSql(tenantEntity, param.getSqlText());
        // No execution user is passed here, unlike the query path.
        ObAccessor obAccessor = obAccessorFactory.createObAccessor(tenantId);
        obAccessor.sqlExecute().update(param.getSqlText());
    }

    private void checkSqlExecuteEnabled() {
        ExceptionUtils.require(dbSqlProperties.isSqlExecuteEnabled(), ErrorCodes.COMMON_UNSUPPORTED_METHOD);
    }

    /**
     * Checks run in order: tenant mode supported, SQL parses, exactly one statement, and the type
     * is whitelisted.
     */
    private void checkSql(ObTenantEntity tenantEntity, String sqlText) {
        ExceptionUtils.require(DbSqlUtils.supportsSqlParser(tenantEntity.getMode()),
                ErrorCodes.OB_SQL_EXECUTE_TENANT_MODE_NOT_SUPPORTED, tenantEntity.getMode());
        Optional<SqlType> parsedSqlType;
        try {
            parsedSqlType = DbSqlUtils.parseSingleStatementSqlType(tenantEntity.getMode(), sqlText);
        } catch (SQLSyntaxErrorException e) {
            throw ErrorCodes.OB_SQL_EXECUTE_INVALID_SQL.exception(sqlText);
        }
        // An empty parse result is reported as a wrong statement count rather than a syntax error.
        ExceptionUtils.require(parsedSqlType.isPresent(),
                ErrorCodes.OB_SQL_EXECUTE_INVALID_SQL_STATEMENT_NUMBER, sqlText);
        SqlType sqlType = parsedSqlType.get();
        // OTHER is rejected even if it appears in the whitelist; for example, an UPDATE under the
        // default SELECT,SHOW list fails here.
        ExceptionUtils.require(sqlType != SqlType.OTHER
                        && dbSqlProperties.getSqlTypeWhitelist().contains(sqlType),
                ErrorCodes.OB_SQL_EXECUTE_SQL_TYPE_NOT_ALLOWED,
                dbSqlProperties.getSqlTypeWhitelist(), sqlText);
    }

    /**
     * An absent or empty request falls back to the configured default user. A named user must
     * appear in the allowed list, which is empty unless configured, so any named user is rejected
     * by default.
     */
    private String resolveExecutionUser(String requestedUser) {
        if (requestedUser == null || requestedUser.isEmpty()) {
            // SpEL hook (DbSqlProperties#parseDefaultDbUser) already rejects malformed defaults
            // at config-load time, so any non-null value here matches the user name pattern.
            String defaultUser = dbSqlProperties.getDefaultDbUser();
            // Fails when the default property was set to an empty value, since the parse hook then
            // yields null.
            ExceptionUtils.require(defaultUser != null && !defaultUser.isEmpty(),
                    ErrorCodes.OB_SQL_EXECUTE_EXECUTION_USER_REQUIRED);
            return defaultUser;
        }
        ExceptionUtils.require(dbSqlProperties.isAllowedDbUser(requestedUser),
                ErrorCodes.OB_SQL_EXECUTE_EXECUTION_USER_NOT_ALLOWED, requestedUser);
        return requestedUser;
    }
}
