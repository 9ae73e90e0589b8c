/*
 * Parses SQL text with the MySQL-mode lexer and parser, failing on the first syntax error, and
 * types parsed statements through the code shared with the Oracle parsers.
 */
package com.veldevel.ocp.common.sql;

import com.veldevel.sqlparser.mysql.sql.OBLexer;
import com.veldevel.sqlparser.mysql.sql.OBParser;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;

/**
 * MySQL-mode statement lists.
 */
public final class MysqlParsers {

    private MysqlParsers() {
    }

    /**
     * @throws SQLSyntaxErrorException on the first lexer or parser error
     */
    public static OBParser.Sql_stmtContext parseSql(String sql) {
        OBLexer lexer = new OBLexer(CharStreams.fromString(sql));
        OBParser parser = new OBParser(new CommonTokenStream(lexer));
        // Must run before sql_stmt(); otherwise ANTLR's default listeners report the error and the
        // parser recovers, returning a partial tree.
        SqlStatements.failOnError(lexer, parser, sql);
        return parser.sql_stmt();
    }

    public static SqlType parseSqlTypeWithContext(OBParser.StmtContext stmt) {
        return SqlStatements.classify(stmt);
    }
}
