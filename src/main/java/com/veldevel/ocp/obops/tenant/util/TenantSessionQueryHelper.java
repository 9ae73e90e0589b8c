/*
 * Builds a SessionQueryCondition from a QueryTenantSessionParam and a Spring page request, and
 * copies ObSession fields into TenantSession view objects. The two static methods are independent
 * and keep no state.
 */
package com.veldevel.ocp.obops.tenant.util;

import com.veldevel.ocp.obops.tenant.model.TenantSession;
import com.veldevel.ocp.obops.tenant.param.QueryTenantSessionParam;
import com.veldevel.ocp.obsdk.operator.session.model.ObSession;
import com.veldevel.ocp.obsdk.operator.session.model.SessionQueryCondition;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

/**
 * Turns a session list request into the ob query condition, and ob sessions into the view model.
 */
public final class TenantSessionQueryHelper {

    private TenantSessionQueryHelper() {}

    /** Filters of the request, the first sort order of the page and its offset and size. */
    public static SessionQueryCondition buildSessionQueryCondition(String tenantName, QueryTenantSessionParam param,
            Pageable pageable) {
        // trimToNull turns blank filters into null, so a dbUser of "  " means no user filter; a
        // null activeOnly becomes false.
        SessionQueryCondition condition = SessionQueryCondition.builder()
                .tenantName(tenantName)
                .user(StringUtils.trimToNull(param.getDbUser()))
                .db(StringUtils.trimToNull(param.getDbName()))
                .host(StringUtils.trimToNull(param.getClientIp()))
                .command(StringUtils.trimToNull(param.getCommand()))
                .activeOnly(Boolean.TRUE.equals(param.getActiveOnly()))
                .sqlKeyword(StringUtils.trimToNull(param.getSqlKeyword()))
                .build();
        // A null or unpaged request leaves offset, limit and order unset.
        if (pageable != null && pageable.isPaged()) {
            // The offset is page number times size, e.g. page 2 of size 20 gives 40, narrowed from
            // long to int.
            condition.setOffset((int) pageable.getOffset());
            condition.setLimit(pageable.getPageSize());
            // Only the first sort order is used and the rest are ignored; its property name passes
            // through unchanged.
            Sort.Order order = pageable.getSort().stream().findFirst().orElse(null);
            if (order != null) {
                condition.setOrderBy(order.getProperty());
                condition.setAsc(order.isAscending());
            }
        }
        return condition;
    }

    public static TenantSession mapToTenantSession(ObSession session) {
        // Fields are renamed on the way: user to dbUser, db to dbName, time to elapsedSeconds,
        // state to status, info to sql.
        return TenantSession.builder().id(session.getId()).dbUser(session.getUser()).host(session.getHost())
                .dbName(session.getDb()).command(session.getCommand()).elapsedSeconds(session.getTime())
                .status(session.getState()).sql(session.getInfo()).svrIp(session.getSvrIp())
                .sqlPort(session.getSqlPort()).proxySessId(session.getProxySessId()).traceId(session.getTraceId())
                .transId(session.getTransId()).build();
    }
}
