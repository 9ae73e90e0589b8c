/*
 * Maps one Oracle-mode statement to a SqlType. Druid's Oracle parser is tried first, with the
 * leading token's type passed along. The OceanBase grammar is used instead when Druid throws
 * ParserException or when the text starts with DESCRIBE. Blank input gives an empty result.
 */
package com.veldevel.ocp.obops.internal.database;

import com.alibaba.druid.sql.dialect.oracle.parser.OracleLexer;
import com.alibaba.druid.sql.dialect.oracle.parser.OracleStatementParser;
import com.alibaba.druid.sql.parser.ParserException;
import com.alibaba.druid.sql.parser.Token;
import com.veldevel.ocp.common.sql.OracleParsers;
import com.veldevel.ocp.common.sql.SqlType;
import com.veldevel.sqlparser.oracle.sql.OBParser;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

class OracleDbSqlParser implements DbSqlParser {

    @Override
    public Optional<SqlType> parseSingleStatement(String sqlText) {
        if (StringUtils.isBlank(sqlText)) {
            return Optional.empty();
        }
        try {
            if (startsWithDescribe(sqlText)) {
                return parseWithOceanBaseParser(sqlText);
            }
            return DruidDbSqlParser.parseSingleStatement(new OracleStatementParser(sqlText), leadingSqlType(sqlText));
        } catch (ParserException e) {
            return parseWithOceanBaseParser(sqlText);
        }
    }

    /**
     * Returns empty unless the grammar finds a statement followed by EOF. If the type is OTHER,
     * the first token's text is looked up as a SqlType name instead.
     */
    private Optional<SqlType> parseWithOceanBaseParser(String sqlText) {
        OBParser.Sql_stmtContext sqlStatement = OracleParsers.parseSql(sqlText + "\n");
        OBParser.Stmt_listContext statementList = sqlStatement.stmt_list();
        if (statementList.stmt() == null || statementList.EOF() == null) {
            return Optional.empty();
        }
        SqlType sqlType = OracleParsers.parseSqlTypeWithContext(sqlText, statementList.stmt());
        if (sqlType == SqlType.OTHER) {
            sqlType = SqlType.fromValue(statementList.stmt().getStart().getText());
        }
        return Optional.of(sqlType);
    }

    /**
     * Maps the Druid name of the first token with SqlType.fromValue; for example, a leading SELECT
     * keyword gives "SELECT".
     */
    private SqlType leadingSqlType(String sqlText) {
        OracleLexer lexer = new OracleLexer(sqlText);
        lexer.nextToken();
        return SqlType.fromValue(lexer.token().name());
    }

    /**
     * DESCRIBE lexes as a plain identifier, so it is matched by its text, ignoring case.
     */
    private boolean startsWithDescribe(String sqlText) {
        OracleLexer lexer = new OracleLexer(sqlText);
        lexer.nextToken();
        return lexer.token() == Token.IDENTIFIER && "DESCRIBE".equalsIgnoreCase(lexer.stringVal());
    }
}
