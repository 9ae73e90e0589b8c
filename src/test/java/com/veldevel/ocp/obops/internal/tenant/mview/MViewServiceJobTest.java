package com.veldevel.ocp.obops.internal.tenant.mview;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.veldevel.ocp.JobTestSupport;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obops.tenant.MViewService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class MViewServiceJobTest extends JobTestSupport {

    @Autowired
    private MViewService mViewService;

    /** tenant1 J25: views and refresh records of a 4.3 tenant (the stand-in's tenants hold none); older is refused. */
    @Test
    void listsMaterializedViews() {
        ObTenantEntity tenant = newTenant(newCluster("4.3.5.0", 1, 1), uniqueName("t"), TenantMode.MYSQL);
        // Both tenants are MySQL mode, so the cluster version is their only difference.
        ObTenantEntity old = newTenant(newCluster(OB_VERSION, 1, 1), uniqueName("t"), TenantMode.MYSQL);

        assertThat(mViewService.listMViewsByTenant(tenant.getId())).isEmpty();
        assertThat(mViewService.listMViewRefreshRecords(tenant.getId(), null, null, false)).isEmpty();
        // Matched on the errorCode property, so any exception type carrying that code passes.
        assertThatThrownBy(() -> mViewService.listMViewsByTenant(old.getId()))
                .hasFieldOrPropertyWithValue("errorCode", ErrorCodes.MATERIALIZED_VIEW_NOT_SUPPORTED);
        // The refused call passes true where the allowed one passed false.
        assertThatThrownBy(() -> mViewService.listMViewRefreshRecords(old.getId(), null, null, true))
                .hasFieldOrPropertyWithValue("errorCode", ErrorCodes.MATERIALIZED_VIEW_NOT_SUPPORTED);
    }
}
