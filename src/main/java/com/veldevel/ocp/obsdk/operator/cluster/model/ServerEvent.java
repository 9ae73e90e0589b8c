/*
 * Holds one row of server event history as a plain Lombok data class with builder and
 * constructors; the three numbered name and value pairs carry the details of the event, alongside
 * module, server and creation time.
 */
package com.veldevel.ocp.obsdk.operator.cluster.model;

import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A server event history row.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ServerEvent {

    private Timestamp gmtCreate;

    private String svrIp;

    private Integer svrPort;

    private String module;

    private String event;

    private String name1;

    private String value1;

    private String name2;

    private String value2;

    private String name3;

    private String value3;

    private String extraInfo;
}
