/*
 * Integration tests for ObOracleAuditServiceImpl on tenants of mode ORACLE. They cover turning
 * audit on and off, configuring statement, object and default audit rules, listing trail records,
 * reading the status, and the error codes for wrong ids, a wrong tenant mode and malformed
 * requests. oracleTenant fills the shared cluster and tenant fields that every test and the
 * parameter and trailQuery helpers read, so each test calls it first. Effects are checked on the
 * tenant itself through ObAccessorFactory rather than through the service. The static builders
 * enable, config, entry, statement and object assemble request objects one field at a time.
 */
package com.veldevel.ocp.obops.internal.audit;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.veldevel.ocp.JobTestSupport;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obops.audit.param.ObAuditTrailQueryRequest;
import com.veldevel.ocp.obops.audit.param.ObOracleAuditConfigRequest;
import com.veldevel.ocp.obops.audit.param.ObOracleAuditConfigRequest.Entry;
import com.veldevel.ocp.obops.audit.param.ObOracleAuditEnableRequest;
import com.veldevel.ocp.obsdk.accessor.ObOracleAuditAccessor;
import com.veldevel.ocp.obsdk.accessor.audit.model.ObOracleAuditStatus;
import com.veldevel.ocp.obsdk.accessor.audit.model.ObOracleAuditStatus.StatementAuditOption;
import com.veldevel.ocp.obsdk.accessor.audit.model.ObOracleAuditTrail;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObParameter;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;

import java.time.OffsetDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

class OracleAuditJobTest extends JobTestSupport {

    @Autowired
    private ObOracleAuditServiceImpl auditService;
    @Autowired
    private ObAccessorFactory obAccessorFactory;

    /**
     * Both fields are null until oracleTenant runs; parameter and trailQuery dereference them.
     */
    private ObClusterEntity cluster;
    private ObTenantEntity tenant;

    /**
     * Pass true when the test configures rules. rejectsOtherTenantsAndBadRequests shows that
     * config fails with OB_AUDIT_ORA_AUDITOR_CREDENTIAL_NOT_EXISTS until a login for AUDITOR_NAME
     * is saved.
     */
    private void oracleTenant(boolean auditorLogin) {
        cluster = newCluster(OB_VERSION, 1, 1);
        tenant = newTenant(cluster, uniqueName("t"), TenantMode.ORACLE);
        if (auditorLogin) {
            saveLogin(cluster, tenant.getName(), ObOracleAuditServiceImpl.AUDITOR_NAME);
        }
    }

    /** A1: enabling sets both audit parameters; disabling turns off only audit_sys_operations. */
    @Test
    void switchesAuditOnAndOff() {
        // No auditor login is needed here, because enable and disable succeed without one.
        oracleTenant(false);
        auditService.enable(cluster.getId(), tenant.getId(), enable("DB"));
        assertThat(parameter("audit_trail")).isEqualTo("DB");
        assertThat(parameter("audit_sys_operations")).isEqualToIgnoringCase("true");

        auditService.disable(cluster.getId(), tenant.getId());
        // Disabling leaves audit_trail at its enabled value; only audit_sys_operations changes.
        assertThat(parameter("audit_trail")).isEqualTo("DB");
        assertThat(parameter("audit_sys_operations")).isEqualToIgnoringCase("false");
    }

    /** A2: statement, object and default rules reach the tenant, issued as the auditor. */
    @Test
    void configuresAuditRules() {
        oracleTenant(true);
        // Three entries are sent: a statement rule on TABLE by SYS for successful runs only, an
        // object rule on SELECT of SYS.T1 with no whenever filter, and a default rule (object all
        // set, name "default") for unsuccessful runs only.
        auditService.config(cluster.getId(), tenant.getId(), config(
                statement("AUDIT", "TABLE", "SYS", true), object("AUDIT", false, "SELECT", "SYS", "T1", null),
                object("AUDIT", true, null, null, "default", false)));

        ObOracleAuditAccessor audit = obAccessorFactory.createObAccessor(tenant.getId()).oracleAudit();
        // successful=true yields BY ACCESS for success and NOT SET for failure.
        assertThat(audit.listStmtAuditOpts()).extracting(StatementAuditOption::getUserName,
                StatementAuditOption::getAuditOption, StatementAuditOption::getSuccess, StatementAuditOption::getFailure)
                .containsExactly(tuple("SYS", "TABLE", "BY ACCESS", "NOT SET"));
        assertThat(audit.listObjectAuditOpts()).singleElement().satisfies(o -> {
            assertThat(o.getObjectName()).isEqualTo("T1");
            // With successful null, SELECT is audited both ways ("A/A"); INSERT was never set and
            // shows "-/-".
            assertThat(o.getOptions()).containsEntry("SEL", "A/A").containsEntry("INS", "-/-");
        });
        // successful=false gives "-/A", meaning audited on failure only, for every default option.
        assertThat(audit.getDefAuditOpts()).isNotEmpty().allSatisfy((k, v) -> assertThat(v).isEqualTo("-/A"));

        // A NOAUDIT entry matching the earlier statement rule removes it. The accessor created
        // above is reused and still reads the live rules.
        auditService.config(cluster.getId(), tenant.getId(), config(statement("NOAUDIT", "TABLE", "SYS", null)));
        assertThat(audit.listStmtAuditOpts()).isEmpty();
    }

    /** A3: statements of an audited user leave trail records, listed by time window and user. */
    @Test
    void listsAuditTrails() {
        oracleTenant(true);
        auditService.enable(cluster.getId(), tenant.getId(), enable("DB"));
        // A null operation with statement.all set audits every statement by SYS.
        Entry all = statement("AUDIT", null, "SYS", null);
        all.statement.all = true;
        auditService.config(cluster.getId(), tenant.getId(), config(all));
        // Runs one statement on the tenant, so at least one trail record exists to list.
        obAccessorFactory.createObAccessor(tenant.getId()).sqlExecute().query("SELECT 1 FROM DUAL", 10);

        // The window spans one hour on each side of now, which takes in the query above.
        ObAuditTrailQueryRequest query = trailQuery(OffsetDateTime.now().minusHours(1), OffsetDateTime.now().plusHours(1));
        query.username = "SYS";
        Page<ObOracleAuditTrail> page = auditService.listAuditTrails(query, PageRequest.of(0, 10));
        // The page must hold exactly the one record of that query, with its action and full SQL
        // text.
        assertThat(page.getContent()).extracting(ObOracleAuditTrail::getActionName, ObOracleAuditTrail::getSqlText)
                .containsExactly(tuple("SELECT", "SELECT 1 FROM DUAL"));
    }

    /** A4: the status shows the parameters and the rules in force. */
    @Test
    void showsAuditStatus() {
        oracleTenant(true);
        // Lower-case, comma-joined input is expected back upper-cased in the status.
        auditService.enable(cluster.getId(), tenant.getId(), enable("db,extended"));
        auditService.config(cluster.getId(), tenant.getId(), config(statement("AUDIT", "VIEW", "SYS", false)));

        ObOracleAuditStatus status = auditService.status(cluster.getId(), tenant.getId());

        assertThat(status.getAuditTrail()).isEqualTo("DB,EXTENDED");
        assertThat(status.getAuditSysOperations()).isTrue();
        // successful=false puts BY ACCESS in the failure column of the VIEW rule.
        assertThat(status.getStmtOpts()).extracting(StatementAuditOption::getAuditOption, StatementAuditOption::getFailure)
                .containsExactly(tuple("VIEW", "BY ACCESS"));
        assertThat(status.getObjectOpts()).isEmpty();
    }

    /**
     * Each call fails with the code for its single bad input: unknown cluster -1, unknown tenant
     * -1, a MYSQL tenant, an end time before the start time, then config requests checked in the
     * order the calls show.
     */
    @Test
    void rejectsOtherTenantsAndBadRequests() {
        oracleTenant(false);
        Long cid = cluster.getId();
        Long tid = tenant.getId();
        ObTenantEntity mysql = newTenant(cluster, uniqueName("t"), TenantMode.MYSQL);
        assertCode(() -> auditService.status(-1L, tid), ErrorCodes.OB_CLUSTER_ID_NOT_FOUND);
        assertCode(() -> auditService.disable(cid, -1L), ErrorCodes.OB_TENANT_ID_NOT_FOUND);
        assertCode(() -> auditService.enable(cid, mysql.getId(), enable("DB")),
                ErrorCodes.OB_AUDIT_ORA_TENANT_MODE_INVALID);
        assertCode(() -> auditService.listAuditTrails(trailQuery(OffsetDateTime.now(), OffsetDateTime.now().minusHours(1)),
                PageRequest.of(0, 10)), ErrorCodes.COMMON_START_END_TIME_NOT_VALID);

        // An empty entry list is rejected before the auditor login is looked up. The next call,
        // with a valid entry, then fails on the missing login.
        assertCode(() -> auditService.config(cid, tid, config()), ErrorCodes.OB_AUDIT_ORA_CONFIG_ENTRIES_EMPTY);
        assertCode(() -> auditService.config(cid, tid, config(statement("AUDIT", "TABLE", "SYS", null))),
                ErrorCodes.OB_AUDIT_ORA_AUDITOR_CREDENTIAL_NOT_EXISTS);
        // Once the login exists, config reaches validation of the entries' contents.
        saveLogin(cluster, tenant.getName(), ObOracleAuditServiceImpl.AUDITOR_NAME);
        // This entry has a type but neither a statement nor an object.
        Entry empty = new Entry();
        empty.type = "AUDIT";
        assertCode(() -> auditService.config(cid, tid, config(empty)), ErrorCodes.OB_AUDIT_ORA_CONFIG_EMPTY);
        assertCode(() -> auditService.config(cid, tid, config(object("AUDIT", false, "SELECT", null, "T1", null))),
                ErrorCodes.OB_AUDIT_ORA_OBJECT_OWNER_INVALID);
        // A name of one space counts as invalid.
        assertCode(() -> auditService.config(cid, tid, config(object("AUDIT", false, "SELECT", "SYS", " ", null))),
                ErrorCodes.OB_AUDIT_ORA_OBJECT_NAME_INVALID);
        // None of the rejected requests left an object rule on the tenant.
        assertThat(obAccessorFactory.createObAccessor(tid).oracleAudit().listObjectAuditOpts()).isEmpty();
    }

    /**
     * listParametersLike may return several matches; the first one's value is taken, or null if
     * there is none.
     */
    private String parameter(String name) {
        return obAccessorFactory.createObAccessor(tenant.getId()).parameter().listParametersLike(name).stream()
                .map(ObParameter::getValue).findFirst().orElse(null);
    }

    /**
     * Binds the query to the current cluster and tenant, leaving username and paging to the
     * caller.
     */
    private ObAuditTrailQueryRequest trailQuery(OffsetDateTime start, OffsetDateTime end) {
        ObAuditTrailQueryRequest query = new ObAuditTrailQueryRequest();
        query.clusterId = cluster.getId();
        query.tenantId = tenant.getId();
        query.startTime = start;
        query.endTime = end;
        return query;
    }

    private static ObOracleAuditEnableRequest enable(String trail) {
        ObOracleAuditEnableRequest request = new ObOracleAuditEnableRequest();
        request.auditTrail = trail;
        return request;
    }

    private static ObOracleAuditConfigRequest config(Entry... entries) {
        ObOracleAuditConfigRequest request = new ObOracleAuditConfigRequest();
        request.entries = List.of(entries);
        return request;
    }

    /**
     * whenever is always created; successful may stay null, which means no success or failure
     * filter.
     */
    private static Entry entry(String type, Boolean successful) {
        Entry entry = new Entry();
        entry.type = type;
        entry.whenever = new ObOracleAuditConfigRequest.Whenever();
        entry.whenever.successful = successful;
        return entry;
    }

    private static Entry statement(String type, String operation, String user, Boolean successful) {
        Entry entry = entry(type, successful);
        entry.statement = new ObOracleAuditConfigRequest.Statement();
        entry.statement.operation = operation;
        entry.statement.byUser = user;
        return entry;
    }

    /**
     * all, operation, owner and name are set as passed, so callers can leave any of them null or
     * blank to provoke validation errors.
     */
    private static Entry object(String type, boolean all, String operation, String owner, String name,
            Boolean successful) {
        Entry entry = entry(type, successful);
        entry.object = new ObOracleAuditConfigRequest.AuditObject();
        entry.object.all = all;
        entry.object.operation = operation;
        entry.object.owner = owner;
        entry.object.name = name;
        return entry;
    }
}
