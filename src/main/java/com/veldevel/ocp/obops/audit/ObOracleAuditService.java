/*
 * Declares Oracle-mode audit operations on a tenant addressed by cluster and tenant id: enable,
 * disable, configure and read status, plus paging through audit trails.
 */
package com.veldevel.ocp.obops.audit;

import com.veldevel.ocp.obops.audit.param.ObAuditTrailQueryRequest;
import com.veldevel.ocp.obops.audit.param.ObOracleAuditConfigRequest;
import com.veldevel.ocp.obops.audit.param.ObOracleAuditEnableRequest;
import com.veldevel.ocp.obsdk.accessor.audit.model.ObOracleAuditStatus;
import com.veldevel.ocp.obsdk.accessor.audit.model.ObOracleAuditTrail;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface ObOracleAuditService {

    void enable(Long clusterId, Long tenantId, ObOracleAuditEnableRequest request);

    void disable(Long clusterId, Long tenantId);

    void config(Long clusterId, Long tenantId, ObOracleAuditConfigRequest request);

    /**
     * Takes no separate ids, unlike the others: cluster and tenant come inside the query request,
     * and the results are paged by Spring Data.
     */
    Page<ObOracleAuditTrail> listAuditTrails(ObAuditTrailQueryRequest request, Pageable pageable);

    ObOracleAuditStatus status(Long clusterId, Long tenantId);
}
