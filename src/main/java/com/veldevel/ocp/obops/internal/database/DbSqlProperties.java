/*
 * Holds the SQL-execution settings: an on/off switch, allowed statement types, allowed and default
 * database users, and a row cap. Each value comes from a property run through a static parse hook
 * in a SpEL expression, so bad user names fail when the bean is built. A bad row cap only logs a
 * warning and falls back to the default. Because of refresh scope, the bean is rebuilt on a
 * configuration refresh and every hook runs again.
 */
package com.veldevel.ocp.obops.internal.database;

import com.google.common.collect.ImmutableSet;
import com.veldevel.ocp.common.sql.SqlType;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RefreshScope
@Getter
public class DbSqlProperties {

    /**
     * Fallback row cap, also used as the property default in the max-rows expression below.
     */
    static final int DEFAULT_MAX_ROWS_LIMIT = 2000;
    /**
     * Accepts 1 to 128 characters, starting with a letter or underscore; the same rule applies to
     * allowed and default users.
     */
    private static final Pattern DB_USER_NAME_PATTERN =
            Pattern.compile("^[A-Za-z_][A-Za-z0-9_]{0,127}$");

    @Value("${ocp.operation.ob.sql-execute.enabled:false}")
    private boolean sqlExecuteEnabled = false;

    /**
     * The field initializers only matter when no property injection happens, because the parsed
     * expression result replaces them.
     */
    @Value("#{T(com.veldevel.ocp.obops.internal.database.DbSqlUtils)"
            + ".parseSqlTypeSet(\"${ocp.operation.ob.sql-execute.sql-type.whitelist:SELECT,SHOW}\")}")
    private Set<SqlType> sqlTypeWhitelist = ImmutableSet.of(SqlType.SELECT, SqlType.SHOW);

    @Value("#{T(com.veldevel.ocp.obops.internal.database.DbSqlProperties)"
            + ".parseAllowedDbUsers(\"${ocp.operation.ob.sql-execute.allowed-db-users:}\")}")
    private Set<String> allowedDbUsers = ImmutableSet.of();

    /**
     * The property defaults to root when absent, but an explicitly empty value makes the hook
     * return null, which the service rejects.
     */
    @Value("#{T(com.veldevel.ocp.obops.internal.database.DbSqlProperties)"
            + ".parseDefaultDbUser(\"${ocp.operation.ob.sql-execute.default-db-user:root}\")}")
    private String defaultDbUser = "root";

    @Value("#{T(com.veldevel.ocp.obops.internal.database.DbSqlProperties)"
            + ".parseMaxRowsLimit(\"${ocp.operation.ob.sql-execute.max-rows-limit:"
            + DEFAULT_MAX_ROWS_LIMIT + "}\")}")
    private int maxRowsLimit = DEFAULT_MAX_ROWS_LIMIT;

    /**
     * The match is exact and case-sensitive, so root and ROOT are different users.
     */
    public boolean isAllowedDbUser(String dbUser) {
        return allowedDbUsers.contains(dbUser);
    }

    /**
     * SpEL hook for `allowed-db-users`. Splits on comma, validates each entry matches
     * {@code [A-Za-z_][A-Za-z0-9_]{0,127}} and rejects duplicates.
     */
    public static Set<String> parseAllowedDbUsers(String configured) {
        if (configured == null || configured.isEmpty()) {
            return ImmutableSet.of();
        }
        // The -1 limit keeps trailing empty strings, so "alice," yields an empty entry that fails
        // the pattern instead of being dropped silently.
        String[] entries = configured.split(",", -1);
        Set<String> seen = new HashSet<>();
        ImmutableSet.Builder<String> builder = ImmutableSet.builder();
        for (String entry : entries) {
            // No trimming happens, so "a, b" fails on " b".
            if (!DB_USER_NAME_PATTERN.matcher(entry).matches()) {
                throw new IllegalArgumentException(
                        "Invalid allowed-db-users entry: " + entry);
            }
            // Set.add returns false on a repeat, so "a,b,a" throws on the second "a".
            if (!seen.add(entry)) {
                throw new IllegalArgumentException(
                        "Duplicate allowed-db-users entry: " + entry);
            }
            builder.add(entry);
        }
        return builder.build();
    }

    /**
     * Returns null for an absent or empty value, otherwise validates against the user name
     * pattern.
     */
    public static String parseDefaultDbUser(String configured) {
        if (configured == null || configured.isEmpty()) {
            return null;
        }
        if (!DB_USER_NAME_PATTERN.matcher(configured).matches()) {
            throw new IllegalArgumentException("Invalid default-db-user: " + configured);
        }
        return configured;
    }

    /**
     * SpEL hook for `max-rows-limit`. On invalid input (unparseable, zero/negative,
     * or &gt;= {@code Integer.MAX_VALUE}), logs a warning and returns
     * {@link #DEFAULT_MAX_ROWS_LIMIT} instead of throwing.
     */
    public static int parseMaxRowsLimit(String configured) {
        try {
            // A null input also throws NumberFormatException here and falls back to the default.
            int value = Integer.parseInt(configured);
            // For example, "500" is returned as is, while "0", "-3" and "2147483647" fall through
            // to the range warning and yield 2000.
            if (value > 0 && value < Integer.MAX_VALUE) {
                return value;
            }
        } catch (NumberFormatException e) {
            log.warn("Invalid max-rows-limit {}, fallback to default value {}", configured,
                    DEFAULT_MAX_ROWS_LIMIT);
            return DEFAULT_MAX_ROWS_LIMIT;
        }
        log.warn("max-rows-limit {} is out of range [1, {}], fallback to default value {}",
                configured, Integer.MAX_VALUE - 1, DEFAULT_MAX_ROWS_LIMIT);
        return DEFAULT_MAX_ROWS_LIMIT;
    }
}
