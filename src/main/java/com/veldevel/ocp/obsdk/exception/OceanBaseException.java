package com.veldevel.ocp.obsdk.exception;

import com.veldevel.ocp.obsdk.connector.ConnectProperties;

import java.sql.SQLException;

import lombok.Getter;

/**
 * A statement sent to an ob server failed. Carries the server's error as it came back: error code,
 * SQL state and message, with the statement and its arguments.
 */
@Getter
public class OceanBaseException extends RuntimeException {

    private final ConnectProperties connectProperties;

    private final String sql;

    private final Object[] args;

    private final String sqlState;

    private final int errorCode;

    private final String traceId;

    public OceanBaseException(ConnectProperties connectProperties, String sql, Object[] args, SQLException cause,
            String traceId) {
        super(cause.getMessage(), cause);
        this.connectProperties = connectProperties;
        this.sql = sql;
        this.args = args;
        this.sqlState = cause.getSQLState();
        this.errorCode = cause.getErrorCode();
        this.traceId = traceId;
    }

    public OceanBaseException(ConnectProperties connectProperties, String sql, int errorCode, String sqlState,
            String message) {
        super(message);
        this.connectProperties = connectProperties;
        this.sql = sql;
        this.args = null;
        this.sqlState = sqlState;
        this.errorCode = errorCode;
        this.traceId = null;
    }
}
