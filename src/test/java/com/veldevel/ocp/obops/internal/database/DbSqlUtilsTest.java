/*
 * Checks how DbSqlUtils classifies SQL text for a tenant mode. The result is an Optional holding
 * the SqlType when the text is exactly one statement, and empty when the text is blank or holds
 * several statements. Unparsable text or a missing mode throws. It also covers parsing a
 * comma-separated type whitelist and how MysqlSqlNormalizer rewrites comments and quoted text.
 */
package com.veldevel.ocp.obops.internal.database;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.veldevel.ocp.common.sql.SQLSyntaxErrorException;
import com.veldevel.ocp.common.sql.SqlType;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class DbSqlUtilsTest {

    private static Optional<SqlType> mysql(String sql) {
        return DbSqlUtils.parseSingleStatementSqlType(TenantMode.MYSQL, sql);
    }

    private static Optional<SqlType> oracle(String sql) {
        return DbSqlUtils.parseSingleStatementSqlType(TenantMode.ORACLE, sql);
    }

    @Test
    void mysqlStatementsAreCountedAndTyped() {
        assertThat(mysql("SELECT 1")).contains(SqlType.SELECT);
        assertThat(mysql("SELECT 1;")).contains(SqlType.SELECT);
        assertThat(mysql("SELECT * FROM t FOR UPDATE")).contains(SqlType.SELECT_FOR_UPDATE);
        assertThat(mysql("DELETE FROM t")).contains(SqlType.DELETE);
        assertThat(mysql("SHOW TABLES")).contains(SqlType.SHOW);
        assertThat(mysql("CREATE TABLE t (a int)")).contains(SqlType.CREATE);
        // The semicolon inside the quoted literal and the one inside the line comment do not split
        // the text, so this counts as one SELECT.
        assertThat(mysql("SELECT 'a;b' -- c; DROP TABLE t\n")).contains(SqlType.SELECT);
        // The body of the executable comment is parsed, so the text is typed as SELECT instead of
        // being treated as empty.
        assertThat(mysql("/*!40101 SELECT 1 */")).contains(SqlType.SELECT);
        // Two statements make the result empty; the first statement is not typed on its own.
        assertThat(mysql("SELECT 1; SELECT 2")).isEmpty();
        assertThat(mysql("   ")).isEmpty();
        assertThat(mysql("ALTER SYSTEM MAJOR FREEZE TENANT = all_user")).contains(SqlType.ALTER);
        // A misspelt keyword throws instead of returning empty, so a caller can tell unparsable
        // input from multi-statement input.
        assertThatThrownBy(() -> mysql("SELEC 1")).isInstanceOf(SQLSyntaxErrorException.class);
    }

    @Test
    void backslashesAreCheckedUnderEverySqlMode() {
        // Under NO_BACKSLASH_ESCAPES the quote ends at the backslash and a second statement follows.
        assertThat(mysql("SELECT 'a\\'; DROP TABLE t; -- '")).isEmpty();
        // The doubled backslash gives a complete quoted value whether or not backslash is an
        // escape, so both readings see one statement.
        assertThat(mysql("SELECT 'a\\\\b'")).contains(SqlType.SELECT);
    }

    @Test
    void oracleStatementsAreCountedAndTyped() {
        assertThat(oracle("SELECT 1 FROM dual")).contains(SqlType.SELECT);
        assertThat(oracle("SELECT * FROM t FOR UPDATE")).contains(SqlType.SELECT_FOR_UPDATE);
        assertThat(oracle("DESCRIBE t")).contains(SqlType.EXPLAIN);
        assertThat(oracle("TRUNCATE TABLE t")).contains(SqlType.TRUNCATE);
        assertThat(oracle("SELECT 1 FROM dual; SELECT 2 FROM dual")).isEmpty();
        assertThatThrownBy(() -> DbSqlUtils.parseSingleStatementSqlType(null, "SELECT 1"))
                .isInstanceOf(UnsupportedOperationException.class);
    }

    @Test
    void whitelistDropsUnknownAndOtherTypes() {
        // Entries are trimmed and matched without regard to case. The blank entry, the unknown
        // name and OTHER are dropped, and desc maps to EXPLAIN.
        assertThat(DbSqlUtils.parseSqlTypeSet(" select, SHOW,,OTHER,foo,desc"))
                .containsExactlyInAnyOrder(SqlType.SELECT, SqlType.SHOW, SqlType.EXPLAIN);
    }

    @Test
    void commentsAreNormalised() {
        // Each comment becomes whitespace and the output ends with a newline. The normal variant
        // keeps the body of an executable comment, while the plain variant drops it.
        assertThat(MysqlSqlNormalizer.normalizeComments("SELECT /* a */ 1 # b")).isEqualTo("SELECT   1  \n");
        assertThat(MysqlSqlNormalizer.normalizeComments("SELECT /*!50001 2 */")).isEqualTo("SELECT   2  \n");
        assertThat(MysqlSqlNormalizer.normalizeCommentsAsPlain("SELECT /*!50001 2 */")).isEqualTo("SELECT  \n");
        // The single backslash inside the literal comes out doubled.
        assertThat(MysqlSqlNormalizer.canonicalizeQuotedText("'a\\b'", true, false)).isEqualTo("'a\\\\b'");
    }
}
