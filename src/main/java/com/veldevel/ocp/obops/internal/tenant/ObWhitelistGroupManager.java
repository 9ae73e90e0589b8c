/*
 * Keeps IP whitelist groups in the metadb. There are two named system groups and one group per
 * tenant, the tenant group named from its tenant id. Every write goes through saveAndFlush or
 * saveAllAndFlush, so changes reach the database at once. The system groups are read by name and
 * must exist, or OB_WHITELIST_GROUP_NOT_FOUND is thrown.
 */
package com.veldevel.ocp.obops.internal.tenant;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObWhitelistGroupEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObWhitelistGroupRepository;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.internal.tenant.util.ObWhitelistUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ObWhitelistGroupManager {

    @Autowired
    private ObWhitelistGroupRepository obWhitelistGroupRepository;

    private static final String OCP_SERVER_WHITELIST_GROUP_NAME = "ocp-server";
    private static final String OBSERVER_LOCALHOST_WHITELIST_GROUP_NAME = "observer-localhost";

    /**
     * The default whitelist needs both system groups present. It passes the observer-localhost
     * list first and the ocp-server list second to combine.
     */
    public String getDefaultWhitelist() {
        String ocpServerWhitelist = getOcpServerWhitelist();
        String observerLocalhostWhitelist = getObserverLocalhostWhitelist();
        return ObWhitelistUtils.combine(observerLocalhostWhitelist, ocpServerWhitelist);
    }

    private String getOcpServerWhitelist() {
        ObWhitelistGroupEntity entity = nullSafeGetByName(OCP_SERVER_WHITELIST_GROUP_NAME);
        return entity.getIpList();
    }

    private String getObserverLocalhostWhitelist() {
        ObWhitelistGroupEntity entity = nullSafeGetByName(OBSERVER_LOCALHOST_WHITELIST_GROUP_NAME);
        return entity.getIpList();
    }

    /**
     * This is empty when the tenant has no group, rather than an error.
     */
    public Optional<String> getTenantWhitelist(Long tenantId) {
        return getByTenantId(tenantId).map(ObWhitelistGroupEntity::getIpList);
    }

    public void updateOcpServerWhitelist(String ipList) {
        ObWhitelistGroupEntity entity = nullSafeGetByName(OCP_SERVER_WHITELIST_GROUP_NAME);
        entity.setIpList(ipList);
        save(entity);
    }

    public void createOrUpdateAllTenantWhitelist(Map<Long, String> tenantIdIpListMap) {
        List<ObWhitelistGroupEntity> obWhitelistGroupEntityList =
                obWhitelistGroupRepository.findAllByTenantIdIn(tenantIdIpListMap.keySet());
        // If two groups share a tenant id, the merge function keeps the first one found, and only
        // it is updated.
        Map<Long, ObWhitelistGroupEntity> entityMap = obWhitelistGroupEntityList.stream()
                .collect(Collectors.toMap(ObWhitelistGroupEntity::getTenantId, o2 -> o2, (o1, o2) -> o1));
        List<ObWhitelistGroupEntity> entities = new ArrayList<>();
        // Tenants that already have a group get their IP list replaced, and the rest get new
        // groups. All of them are then written in one batch, and an empty map writes nothing.
        for (Long tenantId : tenantIdIpListMap.keySet()) {
            ObWhitelistGroupEntity entity;
            if (entityMap.containsKey(tenantId)) {
                entity = entityMap.get(tenantId);
                entity.setIpList(tenantIdIpListMap.get(tenantId));
            } else {
                entity = buildTenantEntity(tenantId, tenantIdIpListMap.get(tenantId));
            }
            entities.add(entity);
        }
        obWhitelistGroupRepository.saveAllAndFlush(entities);
    }

    /**
     * Updating in place keeps the existing group name; only a new group gets the generated tenant
     * name.
     */
    public void createOrUpdateTenantWhitelist(Long tenantId, String ipList) {
        Optional<ObWhitelistGroupEntity> optional = getByTenantId(tenantId);
        if (optional.isPresent()) {
            ObWhitelistGroupEntity entity = optional.get();
            entity.setIpList(ipList);
            save(entity);
        } else {
            ObWhitelistGroupEntity entity = buildTenantEntity(tenantId, ipList);
            save(entity);
        }
    }

    /**
     * Deleting a tenant with no group does nothing.
     */
    public void deleteTenantWhitelist(Long tenantId) {
        obWhitelistGroupRepository.findByTenantId(tenantId)
                .ifPresent(entity -> obWhitelistGroupRepository.delete(entity));
    }

    public ObWhitelistGroupEntity nullSafeGetByName(String name) {
        return obWhitelistGroupRepository.findByName(name)
                .orElseThrow(() -> ExceptionUtils.newException(ErrorCodes.OB_WHITELIST_GROUP_NOT_FOUND, name));
    }

    public Optional<ObWhitelistGroupEntity> getByTenantId(Long tenantId) {
        return obWhitelistGroupRepository.findByTenantId(tenantId);
    }

    public ObWhitelistGroupEntity save(ObWhitelistGroupEntity entity) {
        return obWhitelistGroupRepository.saveAndFlush(entity);
    }

    private ObWhitelistGroupEntity buildTenantEntity(Long tenantId, String ipList) {
        return ObWhitelistGroupEntity.builder()
                .name(getTenantGroupName(tenantId))
                .tenantId(tenantId)
                .ipList(ipList)
                .build();
    }

    /**
     * For example, tenant 42 gives "user:tenant:42".
     */
    private String getTenantGroupName(Long tenantId) {
        return "user:tenant:" + tenantId;
    }
}
