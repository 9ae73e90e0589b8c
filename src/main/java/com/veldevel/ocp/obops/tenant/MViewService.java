/*
 * Lists a tenant's MViews and their refresh records between a start and an end time. onlyTimeout
 * narrows the records to refreshes that timed out.
 */
package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.obsdk.operator.mview.model.ObMView;
import com.veldevel.ocp.obsdk.operator.mview.model.ObMViewRefreshRecord;
import java.time.OffsetDateTime;
import java.util.List;

public interface MViewService {

    List<ObMView> listMViewsByTenant(Long tenantId);

    List<ObMViewRefreshRecord> listMViewRefreshRecords(Long tenantId, OffsetDateTime startTime, OffsetDateTime endTime, boolean onlyTimeout);
}
