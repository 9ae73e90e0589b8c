/*
 * The SQL text to run and the user to run it as, given to DbSqlService.
 */
package com.veldevel.ocp.obops.database.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ExecuteTenantSqlParam {

    private String sqlText;
    private String executionUser;
}
