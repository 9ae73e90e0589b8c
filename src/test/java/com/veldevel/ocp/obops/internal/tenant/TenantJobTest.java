package com.veldevel.ocp.obops.internal.tenant;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.JobTestSupport;
import com.veldevel.ocp.core.constant.ob.tenant.SecretKeyType;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obops.tenant.TenantTdeService;
import com.veldevel.ocp.obops.tenant.param.EnableTdeParam;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class TenantJobTest extends JobTestSupport {

    @Autowired
    private TenantServiceImpl tenantService;
    @Autowired
    private TenantTdeService tenantTdeService;
    @Autowired
    private ObWhitelistGroupManager whitelistGroupManager;
    @Autowired
    private ObAccessorFactory obAccessorFactory;

    /** tenant1 J5: the whitelist goes to the tenant's ob_tcp_invited_nodes and is kept in the metadb. */
    @Test
    void modifiesWhitelist() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        ObTenantEntity tenant = newTenant(cluster, uniqueName("t"), TenantMode.MYSQL);

        tenantService.modifyWhitelist(tenant.getId(), "10.0.0.1,192.168.1.%");

        assertThat(whitelistGroupManager.getTenantWhitelist(tenant.getId())).contains("10.0.0.1,192.168.1.%");
        assertThat(obAccessorFactory.createObAccessor(tenant.getId()).variable()
                .showVariables(List.of("ob_tcp_invited_nodes")).get(0).getValue())
                .contains("10.0.0.1").contains("192.168.1.%");
    }

    /** tenant1 J15: enabling TDE (internal keys) sets the tenant's tde_method and a master key. */
    @Test
    void enablesTde() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        ObTenantEntity tenant = newTenant(cluster, uniqueName("t"), TenantMode.MYSQL);

        awaitSuccess(tenantTdeService.enableTde(tenant.getId(),
                EnableTdeParam.builder().tdeSecretType(SecretKeyType.INTERNAL.getValue()).build()));

        assertThat(tenantDaoManager.nullSafeGetTenant(tenant.getId()).getStatus()).isEqualTo(TenantStatus.NORMAL);
        assertThat(obAccessorFactory.createObAccessor(tenant.getId()).parameter().getParameter("tde_method"))
                .extracting(p -> p.getValue()).containsOnly(SecretKeyType.INTERNAL.getValue());
        assertThat(obOperatorFactory.createTenantOperator(cluster.getId()).getKeystore(tenant.getObTenantId())
                .getMasterKeyId()).isNotNull();
    }
}
