/*
 * Declares the contract for turning SQL text into the type of its single statement, or an empty
 * result.
 */
package com.veldevel.ocp.obops.internal.database;

import com.veldevel.ocp.common.sql.SqlType;

import java.util.Optional;

interface DbSqlParser {

    Optional<SqlType> parseSingleStatement(String sqlText);
}
