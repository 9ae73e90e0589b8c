/*
 * Checks the MySQL and Oracle parsers on four points. They split input into statements only at
 * separators outside quotes and comments, and they type a lone statement by its tokens. They
 * reject text that is no statement with SQLSyntaxErrorException, and SqlType.fromValue maps names
 * leniently. The two helpers parse into a statement list and type it only when it holds one
 * statement followed by end of input.
 */
package com.veldevel.ocp.common.sql;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.veldevel.sqlparser.mysql.sql.OBParser;

import org.junit.jupiter.api.Test;

class SqlParsersTest {

    /** The type of a single statement, null for several. */
    private static SqlType mysql(String sql) {
        // Typing runs only when both stmt() and EOF() are present; in any other case the helper
        // yields null instead of calling parseSqlTypeWithContext.
        OBParser.Stmt_listContext list = MysqlParsers.parseSql(sql).stmt_list();
        return list.stmt() != null && list.EOF() != null ? MysqlParsers.parseSqlTypeWithContext(list.stmt()) : null;
    }

    private static SqlType oracle(String sql) {
        com.veldevel.sqlparser.oracle.sql.OBParser.Stmt_listContext list = OracleParsers.parseSql(sql).stmt_list();
        // Unlike the MySQL helper, the Oracle typer also receives the raw SQL text along with the
        // statement context.
        return list.stmt() != null && list.EOF() != null ? OracleParsers.parseSqlTypeWithContext(sql, list.stmt())
                : null;
    }

    @Test
    void countsStatementsOutsideQuotesAndComments() {
        assertThat(mysql("SELECT 1")).isEqualTo(SqlType.SELECT);
        // A trailing semicolon and newline still leave a single statement.
        assertThat(mysql("select 1;\n")).isEqualTo(SqlType.SELECT);
        // Semicolons inside single, double and backtick quotes, after #, after -- and inside a
        // block comment do not split the input, so "DROP t" is only comment text.
        assertThat(mysql("SELECT ';', \"a;\", `b;c` FROM t # x; DROP t\n -- y; z\n /* ; */")).isEqualTo(SqlType.SELECT);
        // Both a doubled quote and a backslash-escaped quote stay inside the literal, so its
        // semicolon does not end the statement.
        assertThat(mysql("SELECT 'it''s \\' ;' FROM t")).isEqualTo(SqlType.SELECT);
        assertThat(mysql("SELECT 1; SELECT 2")).isNull();
        // The empty statement after ";;" counts as a second one, so the result is null.
        assertThat(mysql("SELECT 1;;")).isNull();
        // Input holding only a comment parses without error but yields no statement.
        assertThat(MysqlParsers.parseSql("/* only */ ").stmt_list().stmt()).isNull();
        // Oracle's q'[...]' literal and a doubled quote both hide their semicolons.
        assertThat(oracle("SELECT q'[a;b]', 'c;''d' FROM dual -- e; f\n")).isEqualTo(SqlType.SELECT);
        assertThat(oracle("SELECT 1 FROM dual; DELETE FROM t")).isNull();
    }

    @Test
    void typesStatementsByTheirTokens() {
        // FOR UPDATE on the outer query decides the type even with a subquery present.
        assertThat(mysql("SELECT * FROM t WHERE a IN (SELECT a FROM u) FOR UPDATE")).isEqualTo(SqlType.SELECT_FOR_UPDATE);
        // The words only inside a string literal do not make it SELECT_FOR_UPDATE.
        assertThat(mysql("SELECT 'for update' FROM t")).isEqualTo(SqlType.SELECT);
        // With a WITH clause, the statement after the CTEs gives the type, not the CTE body (see
        // the next line too).
        assertThat(mysql("WITH a AS (SELECT 1) DELETE FROM t")).isEqualTo(SqlType.DELETE);
        assertThat(mysql("WITH a AS (DELETE FROM t) SELECT * FROM a")).isEqualTo(SqlType.SELECT);
        assertThat(mysql("((SELECT 1)) UNION (SELECT 2)")).isEqualTo(SqlType.SELECT);
        // Keywords match in any case, and DESC counts as EXPLAIN.
        assertThat(mysql("desc t")).isEqualTo(SqlType.EXPLAIN);
        assertThat(mysql("Replace INTO t VALUES (1)")).isEqualTo(SqlType.REPLACE);
        // Statements with no listed type, such as DDL, fall to OTHER.
        assertThat(mysql("CREATE TABLE t (a int)")).isEqualTo(SqlType.OTHER);
        assertThat(oracle("MERGE INTO t USING s ON (t.a = s.a) WHEN MATCHED THEN UPDATE SET b = 1"))
                .isEqualTo(SqlType.MERGE);
        assertThat(oracle("select * from t for update of a nowait")).isEqualTo(SqlType.SELECT_FOR_UPDATE);
        assertThat(oracle("DESCRIBE t")).isEqualTo(SqlType.EXPLAIN);
    }

    @Test
    void rejectsTextThatIsNoStatement() {
        // Rejected cases, in order: a misspelled keyword, an unterminated string, trailing text
        // after a valid statement, and USE given to the Oracle parser.
        assertThatThrownBy(() -> MysqlParsers.parseSql("SELEC 1")).isInstanceOf(SQLSyntaxErrorException.class);
        assertThatThrownBy(() -> MysqlParsers.parseSql("SELECT 'open")).isInstanceOf(SQLSyntaxErrorException.class);
        assertThatThrownBy(() -> MysqlParsers.parseSql("SELECT 1; foo")).isInstanceOf(SQLSyntaxErrorException.class);
        assertThatThrownBy(() -> OracleParsers.parseSql("USE db")).isInstanceOf(SQLSyntaxErrorException.class);
    }

    @Test
    void fromValueGivesOtherForUnknownNames() {
        // fromValue trims and ignores case, maps Describe to EXPLAIN, and accepts the underscored
        // constant name. An unknown token name or null gives OTHER instead of throwing.
        assertThat(SqlType.fromValue(" select ")).isEqualTo(SqlType.SELECT);
        assertThat(SqlType.fromValue("Describe")).isEqualTo(SqlType.EXPLAIN);
        assertThat(SqlType.fromValue("select_for_update")).isEqualTo(SqlType.SELECT_FOR_UPDATE);
        assertThat(SqlType.fromValue("LPAREN")).isEqualTo(SqlType.OTHER);
        assertThat(SqlType.fromValue(null)).isEqualTo(SqlType.OTHER);
    }
}
