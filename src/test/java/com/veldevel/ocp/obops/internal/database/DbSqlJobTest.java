/*
 * Job test of DbSqlServiceImpl, the console that runs one tenant or sys SQL statement. The tests
 * enable execution and set the statement-type whitelist through reflection on DbSqlProperties.
 * They check results and side effects through a separate ObAccessor, and check each refusal by its
 * error code. The hooks around each test put the settings back, so no test inherits another's
 * switches.
 */
package com.veldevel.ocp.obops.internal.database;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.veldevel.ocp.JobTestSupport;
import com.veldevel.ocp.common.sql.SqlType;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obops.database.model.ExecuteTenantSqlParam;
import com.veldevel.ocp.obops.internal.diag.ObExecuteDiagnoser;
import com.veldevel.ocp.obsdk.exception.OceanBaseException;
import com.veldevel.ocp.obsdk.model.Table;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

/** The SQL console is off by default: the tests switch it on in the settings bean and restore it after. */
class DbSqlJobTest extends JobTestSupport {

    @Autowired
    private DbSqlServiceImpl dbSqlService;
    @Autowired
    private DbSqlProperties properties;
    @Autowired
    private ObAccessorFactory obAccessorFactory;

    /**
     * Holds the whitelist exactly as loaded, so it can be put back after each test.
     */
    private Object whitelist;

    @BeforeEach
    void keepSettings() {
        whitelist = ReflectionTestUtils.getField(properties, "sqlTypeWhitelist");
    }

    @AfterEach
    void restoreSettings() {
        // Execution is always reset to off, the state that the refusal test expects at its start.
        ReflectionTestUtils.setField(properties, "sqlExecuteEnabled", false);
        ReflectionTestUtils.setField(properties, "sqlTypeWhitelist", whitelist);
    }

    /** S1: a read-only statement runs as the default user, in a tenant and in sys; a failed one names its tenant. */
    @Test
    void runsQueries() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        ObTenantEntity tenant = newTenant(cluster, uniqueName("t"), TenantMode.MYSQL);
        ReflectionTestUtils.setField(properties, "sqlExecuteEnabled", true);

        // With no execution user given, the query runs as the default user, and every cell comes
        // back as a string.
        Table table = dbSqlService.executeTenantQuery(tenant.getId(), sql("SELECT 1 AS one, 'a' AS two", null));
        assertThat(table.getColumns()).containsExactly("one", "two");
        assertThat(table.getRows()).containsExactly(List.of("1", "a"));
        // An empty user is accepted here just like null, and the sys query returns at least the
        // schema database.
        assertThat(dbSqlService.executeSysTenantQuery(cluster.getId(), sql("SHOW DATABASES", "")).getRows())
                .contains(List.of("information_schema"));
        // The diagnosis of the failed query names the tenant first in its reason arguments.
        assertThatThrownBy(() -> dbSqlService.executeTenantQuery(tenant.getId(), sql("SELECT * FROM no_such", null)))
                .isInstanceOfSatisfying(OceanBaseException.class, e -> assertThat(new ObExecuteDiagnoser().diagnose(e)
                        .orElseThrow().getDiagnosisMessage().getReasonArgs()).startsWith(tenant.getName()));
    }

    /** S2: with the statement types allowed, updates change the tenant and sys. */
    @Test
    void runsUpdates() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        ObTenantEntity tenant = newTenant(cluster, uniqueName("t"), TenantMode.MYSQL);
        Long sysId = tenantDaoManager.getSysTenant(cluster.getId()).getId();
        ReflectionTestUtils.setField(properties, "sqlExecuteEnabled", true);
        // Only CREATE and DROP are allowed for this test; restoreSettings puts the loaded
        // whitelist back afterwards.
        ReflectionTestUtils.setField(properties, "sqlTypeWhitelist", Set.of(SqlType.CREATE, SqlType.DROP));
        String db = uniqueName("jt");

        dbSqlService.executeTenantUpdate(tenant.getId(), sql("CREATE DATABASE " + db, "ignored"));
        // Each change is checked through a separate accessor, not through the console itself.
        assertThat(databases(tenant.getId())).contains(db);
        dbSqlService.executeTenantUpdate(tenant.getId(), sql("DROP DATABASE " + db, null));
        assertThat(databases(tenant.getId())).doesNotContain(db);

        dbSqlService.executeSysTenantUpdate(cluster.getId(), sql("CREATE DATABASE " + db, null));
        assertThat(databases(sysId)).contains(db);
        dbSqlService.executeSysTenantUpdate(cluster.getId(), sql("DROP DATABASE " + db, null));
        assertThat(databases(sysId)).doesNotContain(db);
    }

    @Test
    void rejectsWhatTheConsoleMayNotRun() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        ObTenantEntity tenant = newTenant(cluster, uniqueName("t"), TenantMode.MYSQL);
        Long tid = tenant.getId();
        // With execution left off, every call is refused as unsupported before the SQL is looked
        // at.
        assertCode(() -> dbSqlService.executeTenantQuery(tid, sql("SELECT 1", null)),
                ErrorCodes.COMMON_UNSUPPORTED_METHOD);

        ReflectionTestUtils.setField(properties, "sqlExecuteEnabled", true);
        // Once execution is on, the remaining refusals come from the user, the number of
        // statements, the parse and the statement type.
        assertCode(() -> dbSqlService.executeTenantQuery(tid, sql("SELECT 1", "bob")),
                ErrorCodes.OB_SQL_EXECUTE_EXECUTION_USER_NOT_ALLOWED);
        assertCode(() -> dbSqlService.executeTenantQuery(tid, sql("SELECT 1; SELECT 2", null)),
                ErrorCodes.OB_SQL_EXECUTE_INVALID_SQL_STATEMENT_NUMBER);
        assertCode(() -> dbSqlService.executeSysTenantQuery(cluster.getId(), sql("SELEC 1", null)),
                ErrorCodes.OB_SQL_EXECUTE_INVALID_SQL);
        // The DELETE is checked against the whitelist as loaded, which does not allow it.
        assertCode(() -> dbSqlService.executeTenantUpdate(tid, sql("DELETE FROM t", null)),
                ErrorCodes.OB_SQL_EXECUTE_SQL_TYPE_NOT_ALLOWED);
    }

    /**
     * Lists the tenant's databases through its own ObAccessor, outside the console.
     */
    private List<String> databases(Long tenantId) {
        return obAccessorFactory.createObAccessor(tenantId).object().listDatabases();
    }

    /**
     * Builds a console request carrying only the SQL text and the execution user, which may be
     * null.
     */
    private static ExecuteTenantSqlParam sql(String text, String user) {
        return ExecuteTenantSqlParam.builder().sqlText(text).executionUser(user).build();
    }
}
