/*
 * Classifies one SQL statement into a SqlType using a Druid statement parser supplied by the
 * caller. parseSingleStatement parses the whole list, rejects an empty list with a ParserException
 * and returns empty for more than one statement. For exactly one statement it maps the AST node
 * class to a SqlType, falling back to the caller's leading-token type when the class is not
 * recognised. SELECT statements are walked by a visitor to tell a plain SELECT from SELECT ... FOR
 * UPDATE.
 */
package com.veldevel.ocp.obops.internal.database;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLCommitStatement;
import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.druid.sql.ast.statement.SQLExplainStatement;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.ast.statement.SQLMergeStatement;
import com.alibaba.druid.sql.ast.statement.SQLReplaceStatement;
import com.alibaba.druid.sql.ast.statement.SQLRollbackStatement;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLSetStatement;
import com.alibaba.druid.sql.ast.statement.SQLShowStatement;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;
import com.alibaba.druid.sql.ast.statement.SQLUseStatement;
import com.alibaba.druid.sql.dialect.mysql.ast.statement.MySqlSelectQueryBlock;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlASTVisitor;
import com.alibaba.druid.sql.dialect.oracle.ast.stmt.OracleSelectQueryBlock;
import com.alibaba.druid.sql.dialect.oracle.visitor.OracleASTVisitor;
import com.alibaba.druid.sql.parser.ParserException;
import com.alibaba.druid.sql.parser.SQLStatementParser;
import com.alibaba.druid.sql.visitor.SQLASTVisitorAdapter;
import com.veldevel.ocp.common.sql.SqlType;

import java.util.List;
import java.util.Optional;

final class DruidDbSqlParser {

    private DruidDbSqlParser() {
    }

    static Optional<SqlType> parseSingleStatement(SQLStatementParser parser, SqlType leadingSqlType) {
        List<SQLStatement> statements = parser.parseStatementList();
        if (statements.isEmpty()) {
            // Empty input is raised as a parse failure, so callers route it into their
            // ParserException fallbacks.
            throw new ParserException("No SQL statement parsed");
        }
        if (statements.size() > 1) {
            // Empty signals more than one statement, and callers use it to refuse classifying
            // multi-statement text.
            return Optional.empty();
        }
        return Optional.of(parseSqlType(statements.get(0), leadingSqlType));
    }

    private static SqlType parseSqlType(SQLStatement statement, SqlType leadingSqlType) {
        SqlType astType = parseAstType(statement);
        if (astType != SqlType.OTHER) {
            return astType;
        }
        // Example: a statement that Druid parses into an unlisted node class gives OTHER above, so
        // the type the caller derived from the first token is returned instead.
        return leadingSqlType;
    }

    private static SqlType parseAstType(SQLStatement statement) {
        if (statement instanceof SQLSelectStatement) {
            return isSelectForUpdate((SQLSelectStatement) statement) ? SqlType.SELECT_FOR_UPDATE : SqlType.SELECT;
        } else if (statement instanceof SQLInsertStatement) {
            return SqlType.INSERT;
        } else if (statement instanceof SQLUpdateStatement) {
            return SqlType.UPDATE;
        } else if (statement instanceof SQLDeleteStatement) {
            return SqlType.DELETE;
        } else if (statement instanceof SQLReplaceStatement) {
            return SqlType.REPLACE;
        } else if (statement instanceof SQLMergeStatement) {
            return SqlType.MERGE;
        } else if (statement instanceof SQLExplainStatement) {
            return SqlType.EXPLAIN;
        } else if (statement instanceof SQLCommitStatement) {
            return SqlType.COMMIT;
        } else if (statement instanceof SQLRollbackStatement) {
            return SqlType.ROLLBACK;
        } else if (statement instanceof SQLUseStatement) {
            return SqlType.USE;
        } else if (statement instanceof SQLSetStatement) {
            return SqlType.SET;
        } else if (statement instanceof SQLShowStatement) {
            return SqlType.SHOW;
        } else {
            return SqlType.OTHER;
        }
    }

    private static boolean isSelectForUpdate(SQLSelectStatement statement) {
        SelectForUpdateVisitor visitor = new SelectForUpdateVisitor();
        // accept walks the statement tree, and the flag ends true if any visited query block is
        // FOR UPDATE.
        statement.accept(visitor);
        return visitor.forUpdate;
    }

    /**
     * Implements the MySQL and Oracle visitor interfaces so that dialect-specific query block
     * classes, which dispatch to their own visit overloads, reach the same check.
     */
    private static final class SelectForUpdateVisitor extends SQLASTVisitorAdapter
        implements MySqlASTVisitor, OracleASTVisitor {

        private boolean forUpdate;

        @Override
        public boolean visit(SQLSelectQueryBlock queryBlock) {
            return visitQueryBlock(queryBlock);
        }

        @Override
        public boolean visit(MySqlSelectQueryBlock queryBlock) {
            return visitQueryBlock(queryBlock);
        }

        @Override
        public boolean visit(OracleSelectQueryBlock queryBlock) {
            return visitQueryBlock(queryBlock);
        }

        private boolean visitQueryBlock(SQLSelectQueryBlock queryBlock) {
            // The flag is sticky: once one block is FOR UPDATE, later blocks cannot reset it.
            // Returning false from then on stops descent into the block's children.
            forUpdate = forUpdate || queryBlock.isForUpdate();
            return !forUpdate;
        }

    }

}
