package com.veldevel.ocp.obsdk.operator;

import com.veldevel.ocp.obsdk.model.Table;

/**
 * Runs a statement given by the user on the connection's tenant.
 */
public interface SqlExecuteOperator {

    Table query(String sql, int maxRows);

    void update(String sql);
}
