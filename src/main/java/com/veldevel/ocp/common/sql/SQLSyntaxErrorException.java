package com.veldevel.ocp.common.sql;

import lombok.Getter;

/**
 * SQL text that a statement parser cannot read.
 */
@Getter
public class SQLSyntaxErrorException extends RuntimeException {

    private final String sql;

    public SQLSyntaxErrorException(String sql) {
        super("SQL syntax error: " + sql);
        this.sql = sql;
    }
}
