// Stand-in for the managed ob cluster: access to one tenant of an in-memory cluster through a login
// of that tenant, grouped by area; answers the time-to-SCN conversion and table statistics itself.
package com.veldevel.ocp.stub.ob;

import com.veldevel.ocp.obsdk.accessor.InfoAccessor;
import com.veldevel.ocp.obsdk.accessor.ObAccessor;
import com.veldevel.ocp.obsdk.accessor.ObOracleAuditAccessor;
import com.veldevel.ocp.obsdk.accessor.ObjectAccessor;
import com.veldevel.ocp.obsdk.accessor.ParameterAccessor;
import com.veldevel.ocp.obsdk.accessor.ResourceAccessor;
import com.veldevel.ocp.obsdk.accessor.SessionAccessor;
import com.veldevel.ocp.obsdk.accessor.SqlTuningAccessor;
import com.veldevel.ocp.obsdk.accessor.StandbyAccessor;
import com.veldevel.ocp.obsdk.accessor.UserAccessor;
import com.veldevel.ocp.obsdk.accessor.VariableAccessor;
import com.veldevel.ocp.obsdk.operator.SqlExecuteOperator;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.OffsetDateTime;

public class StubObAccessor extends StubTenantAccess implements ObAccessor, InfoAccessor, SqlTuningAccessor {

    private static final DateTimeFormatter TIMESTAMP = new DateTimeFormatterBuilder()
            .appendPattern("yyyy-MM-dd HH:mm:ss").optionalStart()
            .appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).optionalEnd().toFormatter();

    private final String user;

    StubObAccessor(StubObCluster c, String tenantName, String user) {
        super(c, tenantName);
        this.user = user;
    }

    @Override
    public InfoAccessor info() {
        return this;
    }

    @Override
    public ParameterAccessor parameter() {
        return new StubParameterAccessor(c, tenantName);
    }

    @Override
    public VariableAccessor variable() {
        return new StubParameterAccessor(c, tenantName);
    }

    @Override
    public UserAccessor user() {
        return new StubObjectAccessor(c, tenantName);
    }

    @Override
    public ObjectAccessor object() {
        return new StubObjectAccessor(c, tenantName);
    }

    @Override
    public ResourceAccessor resource() {
        return new StubObjectAccessor(c, tenantName);
    }

    @Override
    public SessionAccessor session() {
        return new StubSessionOperator(c, tenantName);
    }

    @Override
    public StandbyAccessor standby() {
        return new StubStandbyAccessor(c, tenantName);
    }

    @Override
    public SqlTuningAccessor sqlTuning() {
        return this;
    }

    @Override
    public SqlExecuteOperator sqlExecute() {
        return new StubSqlExecutor(c, tenantName, user);
    }

    @Override
    public ObOracleAuditAccessor oracleAudit() {
        return new StubAuditAccessor(c, tenantName);
    }

    /** The SCN (nanoseconds) of the time given in the tenant's time zone. */
    @Override
    public Long timeStampToScn(String timestamp) {
        return read(t -> {
            try {
                LocalDateTime time = LocalDateTime.parse(timestamp.trim(), TIMESTAMP);
                OffsetDateTime at = time.atZone(t.timeZone()).toOffsetDateTime();
                return at.toEpochSecond() * 1_000_000_000L + at.getNano();
            } catch (DateTimeParseException e) {
                throw StubObCluster.error(1292, "Incorrect datetime value: '%s'", timestamp);
            }
        });
    }

    @Override
    public void gatherTableStats(String databaseName, String tableName) {
        write(t -> {
            if (t.databases.stream().noneMatch(d -> d.equalsIgnoreCase(databaseName))) {
                throw StubObCluster.error(1049, "Unknown database '%s'", databaseName);
            }
            t.tableStats.put(databaseName + "." + tableName, OffsetDateTime.now());
        });
    }
}
