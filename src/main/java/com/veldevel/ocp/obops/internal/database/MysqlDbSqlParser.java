/*
 * Classifies MySQL-mode SQL text as a single statement of some SqlType. It returns empty when the
 * text is blank or holds more than one statement, and throws SQLSyntaxErrorException when no parse
 * succeeds. Text is first comment-normalized and parsed by Druid, with the OceanBase grammar as a
 * second parser and a retry that treats executable comments as plain comments. Text with a
 * backslash is also checked under alternative quoting modes, so a second statement seen in any of
 * them still yields empty. A lexer scan for any token after a semicolon backs up the parsers'
 * statement counts.
 */
package com.veldevel.ocp.obops.internal.database;

import com.alibaba.druid.sql.dialect.mysql.parser.MySqlLexer;
import com.alibaba.druid.sql.dialect.mysql.parser.MySqlStatementParser;
import com.alibaba.druid.sql.parser.ParserException;
import com.alibaba.druid.sql.parser.Token;
import com.veldevel.ocp.common.sql.MysqlParsers;
import com.veldevel.ocp.common.sql.SQLSyntaxErrorException;
import com.veldevel.ocp.common.sql.SqlType;
import com.veldevel.sqlparser.mysql.sql.OBParser;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

class MysqlDbSqlParser implements DbSqlParser {

    @Override
    public Optional<SqlType> parseSingleStatement(String sqlText) {
        if (StringUtils.isBlank(sqlText)) {
            return Optional.empty();
        }
        try {
            // Only texts containing a backslash run the three extra mode checks. If any mode sees
            // several statements, the text is not classified.
            if (sqlText.indexOf('\\') >= 0 && hasMultipleStatementsInAlternativeSqlMode(sqlText)) {
                return Optional.empty();
            }
        } catch (ParserException e) {
            throw new SQLSyntaxErrorException(sqlText);
        }

        String normalizedSqlText;
        try {
            normalizedSqlText = MysqlSqlNormalizer.normalizeComments(sqlText);
        } catch (ParserException e) {
            // When comment normalization itself fails, executable comments are treated as plain
            // comments instead.
            return parseWithExecutableCommentsDisabled(sqlText);
        }
        try {
            Optional<SqlType> sqlType = parseNormalizedSql(normalizedSqlText);
            // A present type, or an empty result caused by a token after a semicolon, is final. An
            // empty result without such a token, or a syntax error, falls through to the
            // plain-comment retry.
            if (sqlType.isPresent() || hasTokenAfterStatementDelimiter(normalizedSqlText)) {
                return sqlType;
            }
        } catch (SQLSyntaxErrorException e) {
            // Retry below with executable comments disabled.
        }
        return parseWithExecutableCommentsDisabled(sqlText);
    }

    private Optional<SqlType> parseWithExecutableCommentsDisabled(String sqlText) {
        try {
            return parseNormalizedSql(MysqlSqlNormalizer.normalizeCommentsAsPlain(sqlText));
        } catch (ParserException e) {
            throw new SQLSyntaxErrorException(sqlText);
        }
    }

    private Optional<SqlType> parseNormalizedSql(String normalizedSqlText) {
        try {
            Optional<SqlType> sqlType = DruidDbSqlParser.parseSingleStatement(
                new MySqlStatementParser(normalizedSqlText), leadingSqlType(normalizedSqlText));
            // Druid returns empty for several statements. That case and Druid parse errors both go
            // on to the OceanBase grammar.
            if (sqlType.isPresent()) {
                return sqlType;
            }
        } catch (ParserException e) {
            // Retry below with the OceanBase parser when Druid cannot parse the SQL.
        }
        Optional<SqlType> sqlType = parseWithOceanBaseParser(normalizedSqlText);
        // Whatever the OceanBase grammar found, a token after a semicolon means multiple
        // statements, so the result is empty.
        if (hasTokenAfterStatementDelimiter(normalizedSqlText)) {
            return Optional.empty();
        }
        return sqlType;
    }

    private Optional<SqlType> parseWithOceanBaseParser(String normalizedSqlText) {
        OBParser.Sql_stmtContext sqlStatement = MysqlParsers.parseSql(normalizedSqlText);
        OBParser.Stmt_listContext statementList = sqlStatement.stmt_list();
        // A statement counts only if the grammar consumed the whole input up to EOF; otherwise the
        // result is empty.
        if (statementList.stmt() != null && statementList.EOF() != null) {
            SqlType sqlType = MysqlParsers.parseSqlTypeWithContext(statementList.stmt());
            if (sqlType == SqlType.OTHER) {
                // When the context gives OTHER, the first token's text is tried as a SqlType value
                // instead.
                sqlType = SqlType.fromValue(statementList.stmt().getStart().getText());
            }
            return Optional.of(sqlType);
        }
        return Optional.empty();
    }

    // Checks the text under NO_BACKSLASH_ESCAPES / ANSI_QUOTES combinations, since backslashes change tokenization.
    private boolean hasMultipleStatementsInAlternativeSqlMode(String sqlText) {
        return hasMultipleStatements(sqlText, true, false)
            || hasMultipleStatements(sqlText, false, true)
            || hasMultipleStatements(sqlText, true, true);
    }

    private boolean hasMultipleStatements(String sqlText, boolean noBackslashEscapes, boolean ansiQuotes) {
        String canonicalSqlText;
        try {
            canonicalSqlText = MysqlSqlNormalizer.canonicalizeQuotedText(sqlText, noBackslashEscapes, ansiQuotes);
        } catch (ParserException e) {
            // If canonicalization fails, the check is redone with executable comments disabled.
            return hasMultipleStatementsWithExecutableCommentsDisabled(sqlText, noBackslashEscapes, ansiQuotes);
        }
        String normalizedSqlText;
        try {
            normalizedSqlText = MysqlSqlNormalizer.normalizeComments(canonicalSqlText);
        } catch (ParserException e) {
            return hasMultipleStatementsWithExecutableCommentsDisabled(sqlText, noBackslashEscapes, ansiQuotes);
        }
        try {
            int statementCount = new MySqlStatementParser(normalizedSqlText).parseStatementList().size();
            if (statementCount > 1) {
                return true;
            }
            // A count of zero falls through to the plain-comment check below.
            if (statementCount == 1) {
                return false;
            }
        } catch (ParserException e) {
            try {
                // Called only to see whether the OceanBase grammar accepts the text. Its result is
                // discarded and the lexer scan decides.
                parseWithOceanBaseParser(normalizedSqlText);
                return hasTokenAfterStatementDelimiter(normalizedSqlText);
            } catch (SQLSyntaxErrorException obParserException) {
                // Fall through to the plain-comment fallback.
            }
        }
        return hasMultipleStatementsWithExecutableCommentsDisabled(sqlText, noBackslashEscapes, ansiQuotes);
    }

    private boolean hasMultipleStatementsWithExecutableCommentsDisabled(String sqlText, boolean noBackslashEscapes,
            boolean ansiQuotes) {
        try {
            String canonicalSqlText = MysqlSqlNormalizer.canonicalizeQuotedTextWithExecutableCommentsDisabled(sqlText,
                    noBackslashEscapes, ansiQuotes);
            String fallbackSqlText = MysqlSqlNormalizer.normalizeCommentsAsPlain(canonicalSqlText);
            try {
                return new MySqlStatementParser(fallbackSqlText).parseStatementList().size() > 1;
            } catch (ParserException e) {
                return hasTokenAfterStatementDelimiter(fallbackSqlText);
            }
        } catch (ParserException e) {
            // If even the plain-comment canonicalization fails, the text is not reported as
            // multi-statement in this mode.
            return false;
        }
    }

    /**
     * Example: "select 1; select 2" returns true on the SELECT after the SEMI, while "select 1;"
     * reaches EOF after the SEMI and returns false. Any token after a semicolon counts, so "select
     * 1;;" also returns true.
     */
    private boolean hasTokenAfterStatementDelimiter(String sqlText) {
        MySqlLexer lexer = new MySqlLexer(sqlText, false, false);
        boolean statementDelimiterFound = false;
        while (true) {
            lexer.nextToken();
            Token token = lexer.token();
            if (token == Token.EOF) {
                return false;
            }
            if (statementDelimiterFound) {
                return true;
            }
            statementDelimiterFound = token == Token.SEMI;
        }
    }

    private SqlType leadingSqlType(String sqlText) {
        MySqlLexer lexer = new MySqlLexer(sqlText, false, false);
        lexer.nextToken();
        // The first token's enum name, such as SELECT, is passed to SqlType.fromValue. Callers use
        // it only when the AST type is OTHER.
        return SqlType.fromValue(lexer.token().name());
    }

}
