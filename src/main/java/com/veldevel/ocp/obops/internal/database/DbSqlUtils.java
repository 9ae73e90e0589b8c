/*
 * Maps each tenant mode to a SQL parser and offers static helpers around it. The helpers check
 * whether a mode is supported, classify a single statement into a SqlType, parse a comma-separated
 * list of SqlType values, and test whether text parses as SQL at all. The parser map is filled
 * once in the static block and only read afterwards.
 */
package com.veldevel.ocp.obops.internal.database;

import com.alibaba.druid.sql.dialect.mysql.parser.MySqlStatementParser;
import com.alibaba.druid.sql.dialect.oracle.parser.OracleStatementParser;
import com.alibaba.druid.sql.parser.SQLStatementParser;
import com.google.common.base.Splitter;
import com.google.common.collect.Streams;
import com.veldevel.ocp.common.sql.SqlType;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class DbSqlUtils {

    /**
     * EnumMap keyed by tenant mode with entries only for MYSQL and ORACLE, so any other mode fails
     * supportsSqlParser.
     */
    private static final Map<TenantMode, DbSqlParser> SQL_PARSERS = new EnumMap<>(TenantMode.class);

    static {
        SQL_PARSERS.put(TenantMode.MYSQL, new MysqlDbSqlParser());
        SQL_PARSERS.put(TenantMode.ORACLE, new OracleDbSqlParser());
    }

    public static boolean supportsSqlParser(TenantMode tenantMode) {
        return SQL_PARSERS.containsKey(tenantMode);
    }

    public static Optional<SqlType> parseSingleStatementSqlType(TenantMode tenantMode, String sqlText) {
        DbSqlParser parser = SQL_PARSERS.get(tenantMode);
        if (parser == null) {
            // Callers can avoid this exception by calling supportsSqlParser first.
            throw new UnsupportedOperationException("Unsupported tenant mode: " + tenantMode);
        }
        return parser.parseSingleStatement(sqlText);
    }

    public static Set<SqlType> parseSqlTypeSet(String value) {
        // Example: "a, ,b" yields the trimmed entries a and b. Entries that SqlType.fromValue maps
        // to null are dropped, as is OTHER, and duplicates collapse in the set.
        Iterable<String> sqlTypes = Splitter.on(',').omitEmptyStrings().trimResults().split(value);
        return Streams.stream(sqlTypes)
            .map(SqlType::fromValue)
            .filter(Objects::nonNull)
            .filter(sqlType -> sqlType != SqlType.OTHER)
            .collect(Collectors.toSet());
    }

    public static boolean isSql(TenantMode tenantMode, String sqlText) {
        boolean result = true;
        try {
            SQLStatementParser parser;
            // Every mode other than MYSQL is parsed with the Oracle dialect. Any exception, or an
            // empty statement list, makes the result false.
            if (tenantMode == TenantMode.MYSQL) {
                parser = new MySqlStatementParser(sqlText);
            } else {
                parser = new OracleStatementParser(sqlText);
            }
            result = !parser.parseStatementList().isEmpty();
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

}
