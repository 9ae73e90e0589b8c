/*
 * Reads a tenant's materialized views and their refresh history.
 */
package com.veldevel.ocp.obsdk.operator;

import com.veldevel.ocp.obsdk.operator.mview.model.ObMView;
import com.veldevel.ocp.obsdk.operator.mview.model.ObMViewRefreshRecord;

import java.time.OffsetDateTime;
import java.util.List;

public interface MViewOperator {

    List<ObMView> listMViews(Long obTenantId);

    /**
     * Refresh records of the tenant between the two times; onlyTimeout asks for timed-out
     * refreshes only.
     */
    List<ObMViewRefreshRecord> listMViewRefreshRecords(Long obTenantId, OffsetDateTime startTime, OffsetDateTime endTime,
            boolean onlyTimeout);
}
