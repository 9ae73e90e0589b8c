/*
 * Checks the cleanup done when a DeleteTenantEvent for a standby tenant is published. Setup builds
 * a primary, a standby of it and a cascaded standby of that standby, then gives the middle standby
 * a whitelist, a zone quota and a tag and sets the primary's log transport mode. A first delete
 * with the flag false must remove the standby's whitelist, quota rows and tag mappings but keep
 * both links. A second delete with the flag true must clear the primary's mode and the cascaded
 * standby's primary link.
 */
package com.veldevel.ocp.obops.internal.tenant.listener;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.JobTestSupport;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantZoneUnitQuotaEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantZoneUnitQuotaRepository;
import com.veldevel.ocp.core.metadb.repo.tag.TagResourceType;
import com.veldevel.ocp.core.tag.TagService;
import com.veldevel.ocp.obops.internal.tenant.ObWhitelistGroupManager;
import com.veldevel.ocp.obops.tenant.event.DeleteTenantEvent;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;

class TenantListenerJobTest extends JobTestSupport {

    @Autowired
    private ApplicationEventPublisher publisher;
    @Autowired
    private ObWhitelistGroupManager whitelistGroupManager;
    @Autowired
    private ObTenantZoneUnitQuotaRepository quotaRepository;
    @Autowired
    private TagService tagService;

    /** tenant1 J26: a deleted standby's data goes; with its info deleted, its links are settled too. */
    @Test
    void cleansUpAfterDeletedTenant() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        ObTenantEntity primary = newTenant(cluster, uniqueName("p"), TenantMode.MYSQL);
        ObTenantEntity standby = newStandbyTenant(cluster, uniqueName("s"), primary);
        // A tenant downstream of the standby, whose primary link shows what each delete does to
        // tenants that replicate from it.
        ObTenantEntity cascaded = newStandbyTenant(cluster, uniqueName("c"), standby);
        tenantDaoManager.updateLogTransportMode(primary.getId(), LogTransportMode.NETWORK);
        whitelistGroupManager.createOrUpdateTenantWhitelist(standby.getId(), "10.0.0.1");
        // 1L << 30 is 1 GiB; any quota row for the standby serves to show that the delete removes
        // it.
        quotaRepository.save(ObTenantZoneUnitQuotaEntity.builder().tenantId(standby.getId()).zoneName("zone1")
                .dataDiskQuota(1L << 30).build());
        tagService.doTag(List.of(newTag("env", uniqueName("dr")).getId()), standby.getId(), TagResourceType.OB_TENANT);

        // The event carries the standby as loaded now through tenantDaoManager, which comes from
        // the base class, rather than the entity kept since setup.
        publisher.publishEvent(new DeleteTenantEvent(tenantDaoManager.nullSafeGetTenant(standby.getId()), false));

        assertThat(whitelistGroupManager.getTenantWhitelist(standby.getId())).isEmpty();
        assertThat(quotaRepository.findAllByTenantId(standby.getId())).isEmpty();
        assertThat(tagService.findTagMappingByResourceIdAndType(List.of(standby.getId()), TagResourceType.OB_TENANT))
                .isEmpty();
        assertThat(tenantDaoManager.nullSafeGetTenant(primary.getId()).getLogTransportMode())
                .isEqualTo(LogTransportMode.NETWORK);
        assertThat(tenantDaoManager.nullSafeGetTenant(cascaded.getId()).getPrimaryTenant()).isNotNull();

        // The standby is expected to still be found after the first delete, since it is loaded
        // again for this event.
        publisher.publishEvent(new DeleteTenantEvent(tenantDaoManager.nullSafeGetTenant(standby.getId()), true));

        assertThat(tenantDaoManager.nullSafeGetTenant(primary.getId()).getLogTransportMode()).isNull();
        assertThat(tenantDaoManager.nullSafeGetTenant(cascaded.getId()).getPrimaryTenant()).isNull();
    }
}
