package com.veldevel.ocp.obsdk.accessor;

import com.veldevel.ocp.obsdk.operator.SqlExecuteOperator;

/**
 * Access to one tenant through a login of that tenant, grouped by area.
 */
public interface ObAccessor {

    InfoAccessor info();

    ParameterAccessor parameter();

    VariableAccessor variable();

    UserAccessor user();

    ObjectAccessor object();

    ResourceAccessor resource();

    SessionAccessor session();

    StandbyAccessor standby();

    SqlTuningAccessor sqlTuning();

    SqlExecuteOperator sqlExecute();

    ObOracleAuditAccessor oracleAudit();
}
