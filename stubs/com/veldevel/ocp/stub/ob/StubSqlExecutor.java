// Stand-in for the managed ob cluster: statements given by a user run for real, over the obsdk
// connector (JDBC), on the local MariaDB that stands in for the cluster's SQL port (settings
// ocp.stub.ob.sql-*); its errors come back as OceanBaseException. The model checks the tenant,
// shows the statement on the login's session while it runs, keeps the tenant's database list in
// step with CREATE/DROP DATABASE, and writes an audit trail record when the (Oracle-mode) tenant
// audits statements of the user.
package com.veldevel.ocp.stub.ob;

import com.veldevel.ocp.obsdk.accessor.audit.model.ObOracleAuditTrail;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.connector.ObConnectTemplate;
import com.veldevel.ocp.obsdk.connector.ObConnectors;
import com.veldevel.ocp.obsdk.exception.OceanBaseException;
import com.veldevel.ocp.obsdk.model.Table;
import com.veldevel.ocp.obsdk.operator.SqlExecuteOperator;
import com.veldevel.ocp.obsdk.operator.session.model.ObSession;

import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class StubSqlExecutor implements SqlExecuteOperator {

    private static final Map<String, Long> ACTIONS = Map.of("CREATE", 1L, "INSERT", 2L, "SELECT", 3L, "UPDATE", 6L,
            "DELETE", 7L, "DROP", 12L, "ALTER", 15L, "GRANT", 17L);

    private static final Pattern DATABASE_DDL = Pattern.compile(
            "^\\s*(create|drop)\\s+(?:database|schema)\\s+(?:if\\s+(?:not\\s+)?exists\\s+)?[`\"]?(\\w+)",
            Pattern.CASE_INSENSITIVE);

    private final StubObCluster c;
    private final String tenantName;
    private final String user;

    StubSqlExecutor(StubObCluster c, String tenantName, String user) {
        this.c = c;
        this.tenantName = tenantName;
        this.user = user;
    }

    @Override
    public Table query(String sql, int maxRows) {
        return execute(sql, () -> connector().queryForTable(sql, maxRows));
    }

    @Override
    public void update(String sql) {
        execute(sql, () -> connector().update(sql));
    }

    private <T> T execute(String sql, Supplier<T> statement) {
        ObSession session = c.call(() -> {
            c.tenant(tenantName);
            return state(c.login(tenantName, user), "Query", "ACTIVE", sql);
        });
        long code = 0;
        try {
            return statement.get();
        } catch (OceanBaseException e) {
            code = e.getErrorCode();
            // the connection is the stand-in's own login; the error names the tenant the statement ran on
            throw new OceanBaseException(e.getConnectProperties().toBuilder().tenantName(tenantName).build(), sql,
                    e.getArgs(), (SQLException) e.getCause(), e.getTraceId());
        } finally {
            long returnCode = code;
            c.run(() -> {
                state(session, "Sleep", "SLEEP", null);
                StubObTenant t = c.tenants.get(tenantName);
                audit(t, session, sql, returnCode);
                Matcher ddl = DATABASE_DDL.matcher(sql);
                if (t != null && returnCode == 0 && ddl.find()) {
                    if ("create".equalsIgnoreCase(ddl.group(1))) {
                        t.databases.add(ddl.group(2));
                    } else {
                        t.databases.remove(ddl.group(2));
                    }
                }
            });
        }
    }

    private static ObSession state(ObSession s, String command, String state, String info) {
        s.setCommand(command);
        s.setState(state);
        s.setInfo(info);
        s.setTime(System.currentTimeMillis());
        return s;
    }

    private void audit(StubObTenant t, ObSession session, String sql, long returnCode) {
        if (t == null || !"ORACLE".equals(t.mode) || "NONE".equalsIgnoreCase(t.parameter("audit_trail"))) {
            return;
        }
        boolean audited = t.stmtAuditOpts.stream().anyMatch(o -> (o.getUserName() == null
                || o.getUserName().equalsIgnoreCase(user))
                && "BY ACCESS".equals(returnCode == 0 ? o.getSuccess() : o.getFailure()));
        if (!audited) {
            return;
        }
        String action = StringUtils.upperCase(StringUtils.substringBefore(sql.trim(), " "));
        t.auditTrails.add(ObOracleAuditTrail.builder().sessionId(session.getId()).entryId((long) t.auditTrails.size() + 1)
                .statementId(c.nextId()).timestamp(OffsetDateTime.now()).username(user).userHost(session.getHost())
                .action(ACTIONS.getOrDefault(action, 0L)).actionName(action).returnCode(returnCode).sqlText(sql).build());
    }

    private ObConnectTemplate connector() {
        StubObClusters r = c.registry;
        return ObConnectors.getObConnector(ConnectProperties.builder().address(r.sqlHost).port(r.sqlPort)
                .clusterName(c.name).obClusterId(c.obClusterId).username(r.sqlUsername).password(r.sqlPassword)
                .build(), false);
    }
}
