package com.veldevel.ocp.obsdk.operator.session.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Filters and page of a session listing; null filters mean any.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SessionQueryCondition {

    private String tenantName;

    private String user;

    private String host;

    private String db;

    private String command;

    /** only sessions not in Sleep */
    private Boolean activeOnly;

    private String sqlKeyword;

    private String orderBy;

    private Boolean asc;

    private Integer offset;

    private Integer limit;
}
