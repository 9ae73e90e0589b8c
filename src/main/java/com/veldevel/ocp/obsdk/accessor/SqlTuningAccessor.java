/*
 * Gathers statistics for one table, named by database and table.
 */
package com.veldevel.ocp.obsdk.accessor;

public interface SqlTuningAccessor {

    void gatherTableStats(String databaseName, String tableName);
}
