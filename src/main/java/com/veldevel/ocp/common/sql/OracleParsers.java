package com.veldevel.ocp.common.sql;

import com.veldevel.sqlparser.oracle.sql.OBLexer;
import com.veldevel.sqlparser.oracle.sql.OBParser;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;

/**
 * Oracle-mode statement lists.
 */
public final class OracleParsers {

    private OracleParsers() {
    }

    /**
     * @throws SQLSyntaxErrorException on the first lexer or parser error
     */
    public static OBParser.Sql_stmtContext parseSql(String sql) {
        OBLexer lexer = new OBLexer(CharStreams.fromString(sql));
        OBParser parser = new OBParser(new CommonTokenStream(lexer));
        SqlStatements.failOnError(lexer, parser, sql);
        return parser.sql_stmt();
    }

    /**
     * The statement is typed from its tokens alone; sql is the text it was parsed from.
     */
    public static SqlType parseSqlTypeWithContext(String sql, OBParser.StmtContext stmt) {
        return SqlStatements.classify(stmt);
    }
}
