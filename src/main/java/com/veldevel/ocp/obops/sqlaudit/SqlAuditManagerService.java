/*
 * Manages the SQL audit config of a cluster. Create, update, switch and delete each return the
 * TaskInstance of the task they start. The config itself is read back directly.
 * getUsingClusterList lists clusters for the given id.
 */
package com.veldevel.ocp.obops.sqlaudit;

import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.obops.sqlaudit.model.SqlAuditClusterInfo;
import com.veldevel.ocp.obops.sqlaudit.model.SqlAuditConfigInfo;
import com.veldevel.ocp.obops.sqlaudit.model.SqlAuditManagerParam;
import java.util.List;

public interface SqlAuditManagerService {

    TaskInstance createClusterSqlAuditConfig(Long clusterId, SqlAuditManagerParam sqlAuditManagerParam);

    SqlAuditConfigInfo getClusterSqlAuditConfig(Long clusterId);

    TaskInstance modifyClusterSqlAuditSwitch(boolean enabled, Long clusterId);

    TaskInstance updateClusterSqlAuditConfig(Long clusterId, SqlAuditManagerParam sqlAuditManagerParam);

    TaskInstance deleteClusterSqlAuditConfig(Long clusterId);

    List<SqlAuditClusterInfo> getUsingClusterList(Long id);
}
