// Stand-in for the managed ob cluster: the sessions of one in-memory cluster (the platform's own
// logins, one per tenant and user as pooled connections keep them; the model keeps in time the
// moment a session entered its state), for the whole cluster or, as a
// tenant's accessor, for that tenant only.
package com.veldevel.ocp.stub.ob;

import com.veldevel.ocp.obsdk.accessor.SessionAccessor;
import com.veldevel.ocp.obsdk.operator.SessionOperator;
import com.veldevel.ocp.obsdk.operator.session.model.ObSession;
import com.veldevel.ocp.obsdk.operator.session.model.SessionQueryCondition;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class StubSessionOperator implements SessionOperator, SessionAccessor {

    private static final Map<String, Function<ObSession, Comparable>> ORDERS = Map.of("id", ObSession::getId,
            "time", ObSession::getTime, "user", ObSession::getUser, "host", ObSession::getHost, "db", ObSession::getDb,
            "command", ObSession::getCommand, "state", ObSession::getState, "tenant", ObSession::getTenant);

    private final StubObCluster c;
    /** the tenant an accessor is logged in to; null for the sys tenant's view of all sessions */
    private final String tenantName;

    StubSessionOperator(StubObCluster c, String tenantName) {
        this.c = c;
        this.tenantName = tenantName;
    }

    @Override
    public long countSession(SessionQueryCondition condition) {
        return c.call(() -> matching(condition).count());
    }

    @Override
    public List<ObSession> listSession(SessionQueryCondition condition) {
        return c.call(() -> {
            Function<ObSession, Comparable> key = condition.getOrderBy() == null ? ObSession::getId
                    : ORDERS.getOrDefault(condition.getOrderBy().toLowerCase(), ObSession::getId);
            Comparator<ObSession> order = Comparator.comparing(key, Comparator.nullsFirst(Comparator.naturalOrder()));
            return matching(condition).sorted(Boolean.FALSE.equals(condition.getAsc()) ? order.reversed() : order)
                    .skip(condition.getOffset() == null ? 0 : condition.getOffset())
                    .limit(condition.getLimit() == null ? Long.MAX_VALUE : condition.getLimit())
                    .collect(Collectors.toList());
        });
    }

    private Stream<ObSession> matching(SessionQueryCondition q) {
        long now = System.currentTimeMillis();
        return c.sessions.values().stream()
                .filter(s -> tenantName == null || tenantName.equals(s.getTenant()))
                .filter(s -> q.getTenantName() == null || q.getTenantName().equals(s.getTenant()))
                .filter(s -> q.getUser() == null || q.getUser().equals(s.getUser()))
                .filter(s -> q.getHost() == null || StringUtils.startsWith(s.getHost(), q.getHost()))
                .filter(s -> q.getDb() == null || q.getDb().equals(s.getDb()))
                .filter(s -> q.getCommand() == null || q.getCommand().equalsIgnoreCase(s.getCommand()))
                .filter(s -> !Boolean.TRUE.equals(q.getActiveOnly()) || !"Sleep".equals(s.getCommand()))
                .filter(s -> q.getSqlKeyword() == null || StringUtils.containsIgnoreCase(s.getInfo(), q.getSqlKeyword()))
                .map(s -> ObSession.builder().id(s.getId()).user(s.getUser()).tenant(s.getTenant()).host(s.getHost())
                        .db(s.getDb()).command(s.getCommand()).time((now - s.getTime()) / 1000).state(s.getState())
                        .info(s.getInfo()).svrIp(s.getSvrIp()).sqlPort(s.getSqlPort()).proxySessId(s.getProxySessId())
                        .traceId(s.getTraceId()).transId(s.getTransId()).build());
    }
}
