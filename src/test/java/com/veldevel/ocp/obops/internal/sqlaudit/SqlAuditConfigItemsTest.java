/*
 * Checks how SqlAuditManagerServiceImpl.getSqlAuditAgentConfigItems turns a cluster's SQL audit
 * config row into the ordered host agent config items for SLS and ES output, and for a reset. The
 * mocked credential service gives an SLS secret for id 5 and an ES secret for id 6. The mocked
 * tenant service maps tenants 3 and 4 to cluster tenant ids 1001 and 1003 and throws
 * NotFoundException for tenant 7. The items helper copies the items into an insertion-ordered map,
 * so containsExactly checks their order as well as their keys and values.
 */
package com.veldevel.ocp.obops.internal.sqlaudit;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.veldevel.ocp.core.constant.ob.cluster.SqlAuditCollectMode;
import com.veldevel.ocp.core.constant.ob.cluster.SqlAuditStorageType;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterSqlAuditConfigEntity;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.EsSecret;
import com.veldevel.ocp.core.model.credential.SlsSecret;
import com.veldevel.ocp.executor.model.agent.ConfigItem;
import com.veldevel.ocp.obops.tenant.TenantService;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.service.credential.CredentialService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The host agent config items of a cluster's SQL audit config, per output type.
 */
class SqlAuditConfigItemsTest {

    /**
     * Built with new; the constructor supplies its two dependencies by reflection.
     */
    private final SqlAuditManagerServiceImpl service = new SqlAuditManagerServiceImpl();

    SqlAuditConfigItemsTest() {
        CredentialService credentials = mock(CredentialService.class);
        // Credential 5 carries an SLS secret: endpoint, project, access key and secret, in that
        // order.
        when(credentials.getCredential(5L)).thenReturn(Credential.builder().name("sls")
                .slsSecret(new SlsSecret("sls.example", "proj", "ak", "sk")).build());
        // Credential 6 carries an ES secret: address, user name and password.
        when(credentials.getCredential(6L)).thenReturn(Credential.builder().name("es")
                .esSecret(new EsSecret("http://127.0.0.1:19200", "elastic", "pw")).build());
        TenantService tenants = mock(TenantService.class);
        when(tenants.getTenant(3L)).thenReturn(Tenant.builder().id(3L).name("t3").obTenantId(1001L).build());
        when(tenants.getTenant(4L)).thenReturn(Tenant.builder().id(4L).name("t4").obTenantId(1003L).build());
        // A missing tenant throws instead of returning null, which shows how a stale id in the
        // config's tenant list is handled.
        when(tenants.getTenant(7L)).thenThrow(new NotFoundException(ErrorCodes.OB_TENANT_ID_NOT_FOUND, 7L));
        ReflectionTestUtils.setField(service, "credentialService", credentials);
        ReflectionTestUtils.setField(service, "tenantService", tenants);
    }

    /**
     * LinkedHashMap keeps the order in which the service returns the items. If a key came twice,
     * only its last value would be kept.
     */
    private Map<String, String> items(ObClusterSqlAuditConfigEntity entity, boolean reset) {
        Map<String, String> map = new LinkedHashMap<>();
        for (ConfigItem item : service.getSqlAuditAgentConfigItems(entity, reset)) {
            map.put(item.getKey(), item.getValue());
        }
        return map;
    }

    private static ObClusterSqlAuditConfigEntity sls() {
        // An enabled SPECIFIED config that lists tenant 3 and the missing tenant 7. Its storage
        // config has a second '=' in the value, so only the first '=' may act as the separator.
        return ObClusterSqlAuditConfigEntity.builder().clusterId(1L).enabled(true)
                .collectMode(SqlAuditCollectMode.SPECIFIED).collectTenantList("3,7")
                .externalStorageType(SqlAuditStorageType.SLS).externalStorageId(5L)
                .externalStorageConfig("logstore=audit=v2").build();
    }

    @Test
    void slsOutputCarriesTheProjectLogstoreAndKnownTenantIds() {
        // The collect list holds only 1001, tenant 3's id: tenant 7's lookup throws and it is left
        // out instead of failing the build. The store name comes out as "audit=v2", which shows
        // the split happens at the first '=' only.
        assertThat(items(sls(), false)).containsExactly(
                Map.entry("monagent.ob.sql.audit.input.audit.status", "active"),
                Map.entry("monagent.sql.audit.collect.tenant.id.list", "1001"),
                Map.entry("monagent.sql.audit.exclude.tenant.id.list", ""),
                Map.entry("monagent.audit.output.type", "sls"),
                Map.entry("monagent.metricstore.write.endpoint", "sls.example"),
                Map.entry("monagent.metricstore.write.project.name", "proj"),
                Map.entry("monagent.ob.logstore.write.store.name", "audit=v2"),
                Map.entry("monagent.ob.metricstore.write.accessKey", "ak"),
                Map.entry("monagent.ob.metricstore.write.accessSecret", "sk"));
    }

    @Test
    void esOutputCarriesTheAddressCredentialsAndIndex() {
        // A disabled config in EXCLUSION mode that lists two tenants, both of which exist.
        ObClusterSqlAuditConfigEntity entity = ObClusterSqlAuditConfigEntity.builder().clusterId(1L).enabled(false)
                .collectMode(SqlAuditCollectMode.EXCLUSION).excludeTenantList("3,4")
                .externalStorageType(SqlAuditStorageType.ES).externalStorageId(6L)
                .externalStorageConfig("index=ob_audit").build();
        // Disabled maps to "inactive". In EXCLUSION mode the collect list is empty, and the
        // exclude list joins both tenant ids with a comma, in list order: 1001,1003.
        assertThat(items(entity, false)).containsExactly(
                Map.entry("monagent.ob.sql.audit.input.audit.status", "inactive"),
                Map.entry("monagent.sql.audit.collect.tenant.id.list", ""),
                Map.entry("monagent.sql.audit.exclude.tenant.id.list", "1001,1003"),
                Map.entry("monagent.audit.output.type", "es"),
                Map.entry("monagent.sql.audit.es.addresses", "http://127.0.0.1:19200"),
                Map.entry("monagent.sql.audit.es.username", "elastic"),
                Map.entry("monagent.sql.audit.es.password", "pw"),
                Map.entry("monagent.sql.audit.es.index.name", "ob_audit"));
    }

    @Test
    void resetBlanksEveryItemAndTurnsTheInputOff() {
        // A reset still yields all nine SLS items, so the agent gets every key overwritten rather
        // than keeping old values.
        Map<String, String> items = items(sls(), true);
        assertThat(items).hasSize(9).containsEntry("monagent.ob.sql.audit.input.audit.status", "inactive");
        // Index 0 is the status item, which reads "inactive". subList(1, 9) covers the other
        // eight, and every one of them, the output type and credentials included, is blank.
        assertThat(List.copyOf(items.values()).subList(1, 9)).allMatch(String::isEmpty);
    }
}
