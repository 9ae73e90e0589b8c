/*
 * Unchecked exception for a connection that could not be opened; it keeps the connect properties
 * so the failed address, tenant and user stay readable.
 */
package com.veldevel.ocp.obsdk.exception;

import com.veldevel.ocp.obsdk.connector.ConnectProperties;

import lombok.Getter;

/**
 * A connection to an ob server could not be opened (unreachable address, refused login, ...).
 */
@Getter
public class ConnectorInitFailedException extends RuntimeException {

    private final ConnectProperties connectProperties;

    public ConnectorInitFailedException(ConnectProperties connectProperties, Throwable cause) {
        // The message lists address:port, tenant, user and the cause's message, so a null cause or
        // null properties fail here with NullPointerException.
        super(String.format("init connector failed, address=%s:%s, tenant=%s, user=%s, reason=%s",
                connectProperties.getAddress(), connectProperties.getPort(), connectProperties.getTenantName(),
                connectProperties.getUsername(), cause.getMessage()), cause);
        this.connectProperties = connectProperties;
    }
}
