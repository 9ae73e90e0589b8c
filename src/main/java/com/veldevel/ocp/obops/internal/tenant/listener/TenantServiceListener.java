/*
 * On a tenant delete event, removes data tied to the tenant id: organization resource binding,
 * whitelist, parameter change and compaction records, tags, log backup storage, rename records and
 * data disk quota. When the event asks for tenant info to be deleted, it also unlinks
 * primary/standby relations in the local tenant tables.
 */
package com.veldevel.ocp.obops.internal.tenant.listener;

import com.veldevel.ocp.core.constant.iam.ResourceType;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.LogBackupStorageRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantCompactionRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantParameterChangeRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRenameRepository;
import com.veldevel.ocp.core.metadb.repo.tag.TagResourceType;
import com.veldevel.ocp.core.security.organization.OrganizationService;
import com.veldevel.ocp.core.tag.TagService;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.TenantDataDiskQuotaService;
import com.veldevel.ocp.obops.tenant.TenantWhitelistService;
import com.veldevel.ocp.obops.tenant.event.DeleteTenantEvent;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class TenantServiceListener {

    @Autowired
    private OrganizationService organizationService;

    @Autowired
    private TenantWhitelistService tenantWhitelistService;

    @Autowired
    private TagService tagService;

    @Autowired
    private LogBackupStorageRepository logBackupStorageRepository;

    @Autowired
    private ObTenantParameterChangeRepository obTenantParameterChangeRepository;

    @Autowired
    private ObTenantCompactionRepository obTenantCompactionRepository;

    @Autowired
    private ObTenantRenameRepository obTenantRenameRepository;

    @Autowired
    private TenantDaoManager tenantDaoManager;

    @Autowired
    private TenantDataDiskQuotaService tenantDataDiskQuotaService;

    @EventListener
    public void onDeleteTenantEvent(DeleteTenantEvent event) {
        Long tenantId = event.getTenantId();
        log.info("detect tenant been deleted, begin to delete tenant related info, tenantId={}", tenantId);
        // These cleanups run on every delete event regardless of isDeleteTenantInfo; only the
        // relinking below depends on that flag.
        organizationService.deleteResource(ResourceType.TENANT, tenantId);
        tenantWhitelistService.deleteWhitelist(tenantId);
        obTenantParameterChangeRepository.deleteAllByTenantId(tenantId);
        obTenantCompactionRepository.deleteAllByTenantId(tenantId);
        tagService.deleteAllByResourceIdAndType(tenantId, TagResourceType.OB_TENANT);
        logBackupStorageRepository.deleteByTenantId(tenantId);
        obTenantRenameRepository.deleteAllByTenantId(tenantId);
        tenantDataDiskQuotaService.deleteByTenantId(tenantId);
        if (event.isDeleteTenantInfo()) {
            updatePrimaryTenant(event.getTenant());
            updateDownstreamTenant(event.getTenant());
        }
        log.info("delete tenant related info done, tenantId={}", tenantId);
    }

    /**
     * Clears the primary's log transport mode only when that primary is not itself a standby and
     * its standby count is exactly 1. For example, a count of 1 sets the mode to null, while a
     * count of 2 keeps it.
     */
    private void updatePrimaryTenant(ObTenantEntity tenant) {
        if (tenant.getPrimaryTenant() != null) {
            ObTenantEntity primaryTenant = tenant.getPrimaryTenant();
            // 只存在一个备租户的场景，需要更新主租户
            int standbyTenantCnt = tenantDaoManager.countStandbyTenant(primaryTenant.getId());
            if (primaryTenant.getPrimaryTenant() == null && standbyTenantCnt == 1) {
                tenantDaoManager.updateLogTransportMode(primaryTenant.getId(), null);
            }
        }
    }

    private void updateDownstreamTenant(ObTenantEntity tenant) {
        // Passes the deleted tenant's id with null as the new primary, in a single batch call
        // instead of one standby at a time.
        tenantDaoManager.batchUpdatePrimaryTenant(tenant.getId(), null);
    }
}
