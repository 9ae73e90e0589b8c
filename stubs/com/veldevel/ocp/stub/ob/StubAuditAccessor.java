// Stand-in for the managed ob cluster: audit settings (AUDIT/NOAUDIT of statements and objects,
// default object options) and audit trail of one Oracle-mode tenant of an in-memory cluster. Per
// side an option is "BY ACCESS" or "NOT SET"; object options read "success/failure" with 'A' for
// by access and '-' for not set. Trail records come from the statements run on the tenant.
package com.veldevel.ocp.stub.ob;

import com.veldevel.ocp.obsdk.accessor.ObOracleAuditAccessor;
import com.veldevel.ocp.obsdk.accessor.audit.model.ObOracleAuditObjectOption;
import com.veldevel.ocp.obsdk.accessor.audit.model.ObOracleAuditStatementOption;
import com.veldevel.ocp.obsdk.accessor.audit.model.ObOracleAuditStatus;
import com.veldevel.ocp.obsdk.accessor.audit.model.ObOracleAuditTrail;
import com.veldevel.ocp.obsdk.accessor.audit.model.ObOracleAuditWhenever;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class StubAuditAccessor extends StubTenantAccess implements ObOracleAuditAccessor {

    private static final String BY_ACCESS = "BY ACCESS";
    private static final String NOT_SET = "NOT SET";

    StubAuditAccessor(StubObCluster c, String tenantName) {
        super(c, tenantName);
    }

    @Override
    public List<ObOracleAuditTrail> listTrails(OffsetDateTime startTime, OffsetDateTime endTime, String username,
            String actionName, Long limit, Long offset) {
        return oracle(t -> t.auditTrails.stream()
                .filter(r -> startTime == null || !r.getTimestamp().isBefore(startTime))
                .filter(r -> endTime == null || r.getTimestamp().isBefore(endTime))
                .filter(r -> username == null || username.equalsIgnoreCase(r.getUsername()))
                .filter(r -> actionName == null || actionName.equalsIgnoreCase(r.getActionName()))
                .sorted(Comparator.comparing(ObOracleAuditTrail::getTimestamp).reversed())
                .skip(offset == null ? 0 : offset).limit(limit == null ? Long.MAX_VALUE : limit)
                .collect(Collectors.toList()));
    }

    @Override
    public Map<String, String> getDefAuditOpts() {
        return oracle(t -> new TreeMap<>(t.defAuditOpts));
    }

    @Override
    public List<ObOracleAuditStatus.StatementAuditOption> listStmtAuditOpts() {
        return oracle(t -> t.stmtAuditOpts.stream().map(o -> new ObOracleAuditStatus.StatementAuditOption(
                o.getUserName(), o.getAuditOption(), o.getSuccess(), o.getFailure())).collect(Collectors.toList()));
    }

    @Override
    public List<ObOracleAuditStatus.ObjectAuditOption> listObjectAuditOpts() {
        return oracle(t -> t.objectAuditOpts.values().stream().map(o -> new ObOracleAuditStatus.ObjectAuditOption(
                o.getOwner(), o.getObjectName(), o.getObjectType(), new TreeMap<>(o.getOptions())))
                .collect(Collectors.toList()));
    }

    @Override
    public void auditAll(boolean audit, List<String> users, ObOracleAuditWhenever whenever) {
        statements(audit, List.of("ALL STATEMENTS"), users, whenever);
    }

    @Override
    public void audit(boolean audit, List<ObOracleAuditStatementOption> options, List<String> users,
            ObOracleAuditWhenever whenever) {
        statements(audit, options.stream().map(ObOracleAuditStatementOption::getValue).collect(Collectors.toList()),
                users, whenever);
    }

    private void statements(boolean audit, List<String> options, List<String> users, ObOracleAuditWhenever whenever) {
        List<String> who = users == null || users.isEmpty() ? Arrays.asList((String) null) : users;
        oracle(t -> {
            for (String user : who) {
                if (user != null && t.findUser(user, 0) == null) {
                    throw StubObCluster.error(1918, "user '%s' does not exist", user);
                }
                for (String option : options) {
                    ObOracleAuditStatus.StatementAuditOption o = t.stmtAuditOpts.stream()
                            .filter(x -> Objects.equals(x.getUserName(), user) && x.getAuditOption().equals(option))
                            .findFirst().orElse(null);
                    if (o == null) {
                        o = new ObOracleAuditStatus.StatementAuditOption(user, option, NOT_SET, NOT_SET);
                        t.stmtAuditOpts.add(o);
                    }
                    String value = audit ? BY_ACCESS : NOT_SET;
                    if (whenever != ObOracleAuditWhenever.WHEN_NOT_SUCCESSFUL) {
                        o.setSuccess(value);
                    }
                    if (whenever != ObOracleAuditWhenever.WHEN_SUCCESSFUL) {
                        o.setFailure(value);
                    }
                }
            }
            t.stmtAuditOpts.removeIf(x -> NOT_SET.equals(x.getSuccess()) && NOT_SET.equals(x.getFailure()));
            return null;
        });
    }

    @Override
    public void auditAll(boolean audit, String owner, String object, ObOracleAuditWhenever whenever) {
        audit(audit, Arrays.asList(ObOracleAuditObjectOption.values()), owner, object, whenever);
    }

    /** ON DEFAULT (owner null, object "DEFAULT") sets the default options of new objects. */
    @Override
    public void audit(boolean audit, List<ObOracleAuditObjectOption> options, String owner, String object,
            ObOracleAuditWhenever whenever) {
        oracle(t -> {
            Map<String, String> target;
            if (owner == null && "DEFAULT".equalsIgnoreCase(object)) {
                target = t.defAuditOpts;
            } else {
                if (t.findUser(owner, 0) == null) {
                    throw StubObCluster.error(1918, "user '%s' does not exist", owner);
                }
                target = t.objectAuditOpts.computeIfAbsent(owner + "." + object, k -> {
                    Map<String, String> opts = new LinkedHashMap<>();
                    Arrays.stream(ObOracleAuditObjectOption.values()).forEach(o -> opts.put(o.abbreviation, "-/-"));
                    // In this stub every new object entry is recorded with type TABLE, and only
                    // the owner is checked, so options can be set on an object that does not
                    // exist; an Oracle-mode database instead reports the object's own type and
                    // rejects an object it cannot find.
                    return new ObOracleAuditStatus.ObjectAuditOption(owner, object, "TABLE", opts);
                }).getOptions();
            }
            char mark = audit ? 'A' : '-';
            for (ObOracleAuditObjectOption o : options) {
                char[] v = target.getOrDefault(o.abbreviation, "-/-").toCharArray();
                if (whenever != ObOracleAuditWhenever.WHEN_NOT_SUCCESSFUL) {
                    v[0] = mark;
                }
                if (whenever != ObOracleAuditWhenever.WHEN_SUCCESSFUL) {
                    v[2] = mark;
                }
                target.put(o.abbreviation, new String(v));
            }
            t.objectAuditOpts.values().removeIf(x -> x.getOptions().values().stream().allMatch("-/-"::equals));
            return null;
        });
    }

    private <T> T oracle(java.util.function.Function<StubObTenant, T> body) {
        return read(t -> {
            if (!"ORACLE".equals(t.mode)) {
                throw StubObCluster.error(4007, "audit is supported in Oracle mode only, tenant '%s' is %s", t.name,
                        t.mode);
            }
            return body.apply(t);
        });
    }
}
