/*
 * Holds one audit trail record as a Lombok data object with a builder and both constructors. Every
 * field is a wrapper or reference type, so a value the record lacks stays null.
 */
package com.veldevel.ocp.obsdk.accessor.audit.model;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One audit trail record.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObOracleAuditTrail {

    private Long sessionId;

    private Long entryId;

    private Long statementId;

    private OffsetDateTime timestamp;

    private String username;

    private String userHost;

    private String terminal;

    private String owner;

    private String objName;

    private Long action;

    private String actionName;

    private Long returnCode;

    private String transId;

    private String sqlText;
}
